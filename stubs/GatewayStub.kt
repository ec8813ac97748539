// STAND-IN payment gateway for the SDK's tests and its example start; NOT the real gateway.
// A small in-process HTTP fake on 127.0.0.1: every answer is computed from the request and from
// the made-up data in stubs/gateway-data.json (merchants, saved customer accounts, declined accounts).
package stubs

import com.google.gson.*
import com.sun.net.httpserver.*
import java.io.File
import java.math.*
import java.net.*
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.*
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.spec.*

class GatewayStub(dataFile: File = File("stubs/gateway-data.json")) {
    private class Fail(val status: Int, val code: String, message: String) : Exception(message)

    private class Payment(
        val id: String, val txn: String, val orderId: String, val merchant: JsonObject,
        val method: String, val amount: BigDecimal, val customFields: JsonElement?, val account: String,
        val masked: String, val redirect: Boolean, var reason: String?, val receipt: String, val dateTime: String, val otp: String,
    ) {
        var otpSubmitted = false
        var pollCount = 0
    }

    private val data = JsonParser().parse(dataFile.readText()).asJsonObject
    private val merchants = data.getAsJsonArray("merchants").map { it.asJsonObject }
    private val customers = data.getAsJsonArray("customers")?.map { it.asJsonObject } ?: emptyList()
    private val declined = data.getAsJsonObject("declined") ?: JsonObject()
    private val payments = ConcurrentHashMap<String, Payment>()
    private val seq = AtomicLong()
    private val random = SecureRandom()
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private var server: HttpServer? = null

    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "GatewayStub not started" }.address.port}/"

    @Synchronized
    fun start(): GatewayStub {
        if (server != null) return this
        val ex = Executors.newCachedThreadPool { r -> Thread(r, "gateway-stub").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            createContext("/") { handle(it) }
            executor = ex
            start()
        }
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        (server?.executor as? ExecutorService)?.shutdownNow()
        server = null
    }

    private fun handle(ex: HttpExchange) {
        try {
            route(ex, ex.requestURI.path.trim('/').split('/'))
        } catch (e: Exception) {
            val f = e as? Fail ?: Fail(500, "internal_error", e.toString())
            runCatching { json(ex, obj("code" to f.code, "message" to f.message), f.status) }
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, p: List<String>) {
        val g = baseUrl
        val key = ex.requestMethod + " " + p.mapIndexed { i, s -> if (i % 2 == 1 && (p[0] == "merchants" && p.size > 2 || p[0] == "pay")) "*" else s }.joinToString("/")
        when (key) {
            "GET sdk/endpoints" -> json(ex, endpoints(ex, g))
            "POST merchants/settings" -> json(ex, settings(body(ex)))
            "GET merchants/*/processMethods" -> json(ex, merchant(p[1])["methods"] ?: JsonArray())
            "POST merchants/*/customerAccounts" -> json(ex, accounts(p[1], body(ex)))
            "POST payments" -> json(ex, pay(body(ex), g))
            "POST payments/receipt" -> json(ex, receipt(body(ex)))
            "GET merchants/*/payments/*/status" -> json(ex, status(payment(p[1], p[3])))
            "POST payments/upi/status" -> body(ex).let { json(ex, status(payment(it.req("merchantId"), it.req("paymentId")))) }
            "GET pay/*" -> send(ex, 200, page(find(p[1]), g), "text/html")
            "POST pay/*/otp" -> otp(ex, find(p[1]), g)
            "GET return/success" -> send(ex, 200, "<html><body><h1>Payment successful</h1></body></html>", "text/html")
            "GET return/failure" -> send(ex, 200, "<html><body><h1>Payment failed</h1></body></html>", "text/html")
            else -> throw Fail(404, "not_found", "No such endpoint: $key")
        }
    }

    private fun endpoints(ex: HttpExchange, g: String): JsonObject {
        val sk = ex.requestHeaders.getFirst("X-Secret-Key")
        val ak = ex.requestHeaders.getFirst("X-Access-Key")
        val mer = merchants.firstOrNull { sk != null && it.str("secretKey") == sk && it.str("accessKey") == ak }
            ?: throw Fail(401, "unauthorized", "Bad keys")
        val urls = obj("settings" to g + "merchants/settings", "payment" to g + "payments", "paymentReceipt" to g + "payments/receipt",
            "updateStatus" to g + "payments/upi/status", "allowedUrls" to arr(g + "return/success"), "redirectUrls" to arr(g + "return/failure"))
        return pick(mer, "sdkVersion", "customerProfileEnabled", "customFieldsEnabled", "customFields", "themeColors").apply { add("urls", urls) }
    }

    private fun settings(b: JsonObject): JsonObject {
        val mer = merchant(b.req("merchantId"))
        val profiles = mer["profiles"]?.let { JsonArray().apply { mer.list("profiles").forEach { add(pick(it, "profileId", "name", "isActive")) } } }
        return obj("merchant" to pick(mer, "merchantId", "name", "key", "token", "currencySymbol", "decimalPlaces"),
            "paymentFormConfiguration" to arr(obj("customerProfiles" to profiles)))
    }

    private fun accounts(mid: String, b: JsonObject): JsonObject {
        merchant(mid)
        val email = b.str("email").orEmpty()
        val phone = b.str("phone").orEmpty()
        val c = customers.firstOrNull {
            it.str("merchantId") == mid && (email.isNotBlank() && email.equals(it.str("email"), true) || phone.isNotBlank() && phone == it.str("phone"))
        }
        val list = JsonArray().apply { c?.list("accounts")?.forEach { add(pick(it, "accountId", "processMethod", "displayName", "status")) } }
        return obj("customerAccounts" to list)
    }

    private fun pay(b: JsonObject, g: String): JsonObject {
        val mer = merchant(b.req("merchantID"))
        if (b.str("secretKey") != mer.str("secretKey") || b.str("accessKey") != mer.str("accessKey"))
            throw Fail(401, "unauthorized", "Bad keys")
        val amount = try { b["amount"].asBigDecimal } catch (e: Exception) { throw bad("amount must be a number") }
        val tender = decrypt(b.req("encryptedTenderInfo"), mer.req("key"))
        val method = tender.req("method")
        if (method !in listOf("UPI", "CardNotPresent", "NetBanking", "Wallets")) throw bad("Bad method")
        val isCard = method == "CardNotPresent"
        val savedId = tender.str("accountId")
        val account = if (savedId != null) {
            if (!isCard && method != "UPI") throw bad("Bad method")
            val acc = customers.filter { it.str("merchantId") == mer.str("merchantId") }.flatMap { it.list("accounts") }
                .firstOrNull { it.str("accountId") == savedId } ?: throw Fail(404, "account_not_found", "Unknown saved account $savedId")
            acc.str("cardNumber") ?: acc.str("displayName") ?: savedId
        } else when (method) {
            "UPI" -> tender.req("upiId")
            "CardNotPresent" -> tender.req("cardNumber").replace(" ", "").also { tender.req("expiry"); tender.req("cvv") }
            else -> tender.req("code")
        }
        val masked = if (isCard && account.length >= 8) account.take(4) + "XXXXXXXX" + account.takeLast(4) else account
        val redirect = method == "NetBanking" || method == "Wallets" || (isCard && account.startsWith("5"))
        val n = seq.incrementAndGet()
        val digits = fmt("%013d%04d", System.currentTimeMillis(), n % 10000)
        val p = Payment("PAY$digits", "TXN" + digits.takeLast(mer["transactionIdDigits"]?.asInt ?: digits.length), b.str("orderId") ?: "", mer, method, amount, b["customFields"], account, masked,
            redirect, declined.str(account) ?: savedId?.let { declined.str(it) }, fmt("RCP-%08d", n),
            OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString(), fmt("%06d", random.nextInt(1_000_000)))
        payments[p.id] = p
        val message = if (redirect) mer.str("redirectUrl") ?: (g + "pay/" + p.id) else "Payment posted"
        return obj("paymentId" to p.id, "isRedirect" to redirect, "responseMessage" to message)
    }

    // Base64 of IV (16 bytes) + AES/CBC/PKCS5Padding ciphertext of a JSON object, keyed by the merchant key.
    private fun decrypt(enc: String, key: String): JsonObject = try {
        val raw = Base64.getMimeDecoder().decode(enc)
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(Base64.getDecoder().decode(key), "AES"), IvParameterSpec(raw, 0, 16))
        JsonParser().parse(String(c.doFinal(raw, 16, raw.size - 16), Charsets.UTF_8)).asJsonObject
    } catch (e: Exception) {
        throw Fail(400, "bad_tender_info", "encryptedTenderInfo could not be decrypted")
    }

    private fun receipt(b: JsonObject): JsonObject {
        val id = b.req("transactionId")
        val p = payments.values.filter { it.id == id || it.txn == id || it.orderId == id }.maxByOrNull { it.id }
            ?: throw Fail(404, "payment_not_found", "Unknown payment $id")
        if (b.str("token") != p.merchant.str("token")) throw Fail(401, "unauthorized", "Bad token")
        val (status, reason) = poll(p)
        return obj("transactionId" to p.txn, "transactionStatus" to status, "reasonMessage" to reason, "receiptNumber" to p.receipt,
            "orderId" to p.orderId, "processMethod" to p.method, "dateTime" to p.dateTime,
            "tenderInfo" to obj("captureAmount" to p.amount, "maskedAccount" to p.masked))
    }

    private fun status(p: Payment): JsonObject {
        val (status, reason) = poll(p)
        return obj("transactionId" to p.txn, "transactionStatus" to status, "transactionResult" to obj("reasonMessage" to reason))
    }

    // 1 Posted on the first poll, and for a redirect until its OTP form is submitted; then 2 Authorized or 3 Failed.
    private fun poll(p: Payment): Pair<Int, String?> = synchronized(p) {
        when {
            p.pollCount++ == 0 || (p.redirect && !p.otpSubmitted) -> 1 to null
            p.reason == null -> 2 to null
            else -> 3 to p.reason
        }
    }

    private fun page(p: Payment, g: String): String {
        val amount = p.amount.setScale(p.merchant["decimalPlaces"]?.asInt ?: 2, RoundingMode.HALF_UP).toPlainString()
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sandbox payment</title></head><body>\n" +
            "<h1>Sandbox payment page</h1><p>Pay <b>${p.merchant.str("currencySymbol").orEmpty()}$amount</b> " +
            "to <b>${p.merchant.str("name")}</b>.</p>\n<p>Your OTP is <span id=\"otp\">${p.otp}</span></p>\n" +
            "<form id=\"successForm\" method=\"post\" action=\"${g}pay/${p.id}/otp\"><input id=\"cardotp\" name=\"otp\">" +
            "<button type=\"submit\">Submit</button></form>\n</body></html>"
    }

    private fun otp(ex: HttpExchange, p: Payment, g: String) {
        val form = text(ex).split('&').mapNotNull { kv ->
            runCatching { kv.split('=', limit = 2).map { URLDecoder.decode(it, Charsets.UTF_8) }.let { it[0] to it[1] } }.getOrNull()
        }.toMap()
        val ok = synchronized(p) {
            p.otpSubmitted = true
            (form["otp"]?.trim() == p.otp).also { if (!it) p.reason = "Incorrect OTP" }
        }
        ex.responseHeaders.set("Location", g + if (ok) "return/success" else "return/failure")
        send(ex, 302, "", "text/html")
    }

    private fun merchant(id: String) = merchants.firstOrNull { it.str("merchantId") == id } ?: throw Fail(404, "merchant_not_found", "Unknown merchant $id")
    private fun find(pid: String) = payments[pid] ?: throw Fail(404, "payment_not_found", "Unknown payment $pid")
    private fun payment(mid: String, pid: String) = find(pid).takeIf { merchant(mid).str("merchantId") == it.merchant.str("merchantId") }
        ?: throw Fail(404, "payment_not_found", "Unknown payment $pid")

    private fun text(ex: HttpExchange) = ex.requestBody.readBytes().toString(Charsets.UTF_8)
    private fun body(ex: HttpExchange): JsonObject = try { JsonParser().parse(text(ex)).asJsonObject } catch (e: Exception) { throw bad("Body is not a JSON object") }
    private fun bad(message: String) = Fail(400, "bad_request", message)
    private fun fmt(f: String, vararg a: Any) = String.format(Locale.ROOT, f, *a)

    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.req(name: String) = str(name)?.takeIf { it.isNotEmpty() } ?: throw bad("Missing field $name")
    private fun JsonObject.list(name: String) = getAsJsonArray(name)?.map { it.asJsonObject } ?: emptyList()
    private fun pick(o: JsonObject, vararg keys: String) = JsonObject().apply { keys.forEach { k -> o[k]?.let { add(k, it) } } }
    private fun arr(vararg items: Any?) = gson.toJsonTree(items) as JsonArray
    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply { pairs.forEach { (k, v) -> add(k, v as? JsonElement ?: gson.toJsonTree(v)) } }

    private fun json(ex: HttpExchange, body: JsonElement, status: Int = 200) = send(ex, status, gson.toJson(body), "application/json")
    private fun send(ex: HttpExchange, status: Int, body: String, type: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }
}

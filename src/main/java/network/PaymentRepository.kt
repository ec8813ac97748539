/*
 * Runs every gateway call through one error-handling path and keeps the session state shared
 * between screens. Callers pass a lambda on GatewayApi to call, which runs it and sorts the
 * response into ApiResult's cases.
 */
package network

import com.google.gson.Gson
import java.io.IOException
import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.data.remote.response.ErrorModel
import net.lordenix.payments.data.remote.response.SdkEndPointsResponseModel
import net.lordenix.payments.data.remote.response.SettingResponseModel
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The gateway client, and the session that the home screen saves for the processing screen: the
 * merchant's request, its settings and the SDK end points.
 */
class PaymentRepository(val gatewayUrl: String, var paymentConfig: PaymentRequestModel) {

    /**
     * Both stay null until a caller sets them; nothing here fills them.
     */
    var merchantSettings: SettingResponseModel? = null
    var sdkConfig: SdkEndPointsResponseModel? = null

    private val gson = Gson()

    /**
     * A gateway URL that has a path must end in "/", or build throws IllegalArgumentException.
     */
    val api: GatewayApi = Retrofit.Builder()
        .baseUrl(gatewayUrl)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(GatewayApi::class.java)

    /** Runs one call: a 2xx body is Success, any other status the gateway's error model. */
    suspend fun <T> call(request: suspend GatewayApi.() -> Response<T>): ApiResult<T> = try {
        val response = api.request()
        if (response.isSuccessful) {
            @Suppress("UNCHECKED_CAST")
            ApiResult.Success(response.body() as T)
        } else {
            // string() consumes the error body. A body that is empty or not JSON fails the parse
            // and falls back to the HTTP status, e.g. a bare 503 gives ErrorModel("503", null).
            val body = response.errorBody()?.string()
            ApiResult.ApiError(
                runCatching { gson.fromJson(body, ErrorModel::class.java) }.getOrNull()
                    ?: ErrorModel(response.code().toString(), null)
            )
        }
    } catch (e: IOException) {
        // Connection failures and timeouts arrive as IOException.
        ApiResult.NetworkError(e)
    } catch (e: RuntimeException) {
        // Unchecked errors, such as a success body that Gson cannot parse, are also reported as
        // NetworkError.
        ApiResult.NetworkError(e)
    }
}

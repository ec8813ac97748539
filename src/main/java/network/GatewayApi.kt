/*
 * Declares the gateway's Retrofit endpoints as suspend functions that return raw Responses, which
 * PaymentRepository.call turns into ApiResult. Only getSdkEndPoints has a fixed path. Every other
 * call takes its URL or relative path at call time, either from the SDK end points' urls or from
 * PaymentHelper's path builders.
 */
package network

import net.lordenix.payments.data.remote.request.CustomerADRequestModel
import net.lordenix.payments.data.remote.request.PaymentReceiptRequestModel
import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.data.remote.request.SettingRequestModel
import net.lordenix.payments.data.remote.request.UpdateUpiStatusRequestModel
import net.lordenix.payments.data.remote.response.CustomerADResponseModel
import net.lordenix.payments.data.remote.response.PaymentReceiptResponseModel
import net.lordenix.payments.data.remote.response.PaymentResponseModel
import net.lordenix.payments.data.remote.response.SdkEndPointsResponseModel
import net.lordenix.payments.data.remote.response.SettingResponseModel
import net.lordenix.payments.data.remote.response.SubProcessResponseModel
import net.lordenix.payments.data.remote.response.TransactionStatusResponseModel
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

/** The gateway's endpoints. Paths are relative to the gateway URL; the others come from the SDK end points. */
interface GatewayApi {
    /**
     * Authenticated by the two header keys; its answer supplies the URLs and versions that the
     * later calls and checks use.
     */
    @GET("sdk/endpoints")
    suspend fun getSdkEndPoints(
        @Header("X-Secret-Key") secretKey: String,
        @Header("X-Access-Key") accessKey: String
    ): Response<SdkEndPointsResponseModel>

    @POST
    suspend fun getMerchantSettings(@Url url: String, @Body request: SettingRequestModel): Response<SettingResponseModel>

    /**
     * Takes a path such as PaymentHelper.subProcessPath builds, resolved against the gateway URL.
     */
    @GET
    suspend fun getSubProcessMethods(@Url path: String): Response<List<SubProcessResponseModel>>

    /**
     * Takes a path such as PaymentHelper.customerAccountPath builds.
     */
    @POST
    suspend fun getCustomerAccounts(@Url path: String, @Body request: CustomerADRequestModel): Response<CustomerADResponseModel>

    @POST
    suspend fun fetchPayment(@Url url: String, @Body request: PaymentRequestModel): Response<PaymentResponseModel>

    @POST
    suspend fun fetchReceipt(@Url url: String, @Body request: PaymentReceiptRequestModel): Response<PaymentReceiptResponseModel>

    /**
     * A plain GET, so the transaction must be named in the URL itself.
     */
    @GET
    suspend fun getTransactionStatus(@Url url: String): Response<TransactionStatusResponseModel>

    /**
     * Posts to a path such as PaymentHelper.buildUpiStatusUrl builds, and answers with the same
     * status model as getTransactionStatus.
     */
    @POST
    suspend fun fetchUpiStatus(@Url url: String, @Body request: UpdateUpiStatusRequestModel): Response<TransactionStatusResponseModel>
}

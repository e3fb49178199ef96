/*
 * Makes the two payment REST calls for PaymentManager: fetching payment options and posting a cash
 * sale. Each call builds its Retrofit service from the current RetrofitServerManager client, maps
 * the response envelope through PreviewLoad, and hands the unwrapped data or the error to the
 * given ResponseListener.
 */
package tech.dorronix.beep_support.payment

import io.reactivex.Flowable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import tech.dorronix.beep_support.internet.ObjectLoader
import tech.dorronix.beep_support.internet.PreviewLoad
import tech.dorronix.beep_support.internet.ResponseListener
import tech.dorronix.beep_support.internet.RetrofitServerManager
import tech.dorronix.beep_support.internet.bean.BaseResponse
import tech.dorronix.beep_support.payment.bean.CashPayment

internal class PaymentLoader : ObjectLoader() {

    // Looked up per call: the client is rebuilt once registration stores the device keys.
    private val paymentService
        get() = RetrofitServerManager.getInstance().create(PaymentService::class.java)

    fun getPaymentOptionsInfo(listener: ResponseListener<List<PaymentOptions>>) {
        load(paymentService.getPaymentOptionsInfo(), listener)
    }

    fun addCashTransactionHistory(payment: CashPayment, listener: ResponseListener<String>) {
        load(paymentService.addCashTransactionHistory(payment), listener)
    }

    /**
     * PreviewLoad runs inside map, so a Fault it throws for a status other than 200, as the test
     * shows, ends the stream and reaches onFailure rather than onSuccess.
     */
    private fun <T> load(flowable: Flowable<BaseResponse<T>>, listener: ResponseListener<T>) {
        observe(flowable.map(PreviewLoad()))
            .subscribe({ listener.onSuccess(it) }, { listener.onFailure(it) })
    }

    interface PaymentService {

        @GET("payment/options")
        fun getPaymentOptionsInfo(): Flowable<BaseResponse<List<PaymentOptions>>>

        @POST("payment/cash")
        fun addCashTransactionHistory(@Body payment: CashPayment): Flowable<BaseResponse<String>>
    }
}

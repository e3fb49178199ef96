/*
 * Posts device registration and status updates through Retrofit as RxJava Flowables. A successful
 * registration stores the returned key and once value, requests payment options, and opens the
 * payment socket only if the machine is READY at that moment. Failures on either path are logged
 * with a Fault's errorMessage, or with the throwable itself.
 */
package tech.dorronix.beep_support.telemetry

import io.reactivex.Flowable
import io.reactivex.FlowableSubscriber
import org.reactivestreams.Subscription
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import tech.dorronix.beep_support.BeepManager
import tech.dorronix.beep_support.internet.Fault
import tech.dorronix.beep_support.internet.ObjectLoader
import tech.dorronix.beep_support.internet.PreviewLoad
import tech.dorronix.beep_support.internet.RetrofitServerManager
import tech.dorronix.beep_support.internet.bean.BaseResponse
import tech.dorronix.beep_support.telemetry.bean.DeviceID
import tech.dorronix.beep_support.telemetry.bean.DeviceSetup
import tech.dorronix.beep_support.telemetry.bean.StatusUpdate
import tech.dorronix.beep_support.util.Utils

internal class TelemetryLoader: ObjectLoader() {

    /**
     * A getter, so every access looks up the RetrofitServerManager instance and calls create again
     * instead of keeping one service.
     */
    private val telemetryService get() = RetrofitServerManager.getInstance()
        .create(TelemetryService::class.java)

    fun registerDevice(id: DeviceID){

        // The handler reads aesKey and once from setup, so PreviewLoad turns each BaseResponse
        // into its DeviceSetup payload.
        observe(telemetryService.registerDevice(id).map(PreviewLoad())).subscribe({ setup ->
            RetrofitServerManager.getInstance().storeKey(setup.aesKey, setup.once)

            BeepManager.getInstance().getPaymentOptionsInfo()

            // The socket opens only if the state is READY when registration completes; a later
            // change does not reconnect.
            if (TelemetryManager.getInstance().machineState == MachineState.READY) {
                BeepManager.getInstance().connectPaymentSocket(id.id)
            }
        }, { Utils.printLog("registerDevice failure ${(it as? Fault)?.errorMessage ?: it}") })
    }

    fun updateStatus(machineStatus: MachineState, description: String){

        val statusUpdate = StatusUpdate()
        // Only the ordinal is set, so READY is sent as 0, WARNING as 1, BUSY as 2 and ERROR as 3.
        statusUpdate.telemetryManagerStatus = machineStatus.ordinal
        
        observe(telemetryService.updateStatus(statusUpdate)
            .map(PreviewLoad()))
            .subscribe(object:FlowableSubscriber<String>{
                override fun onComplete() {

                }

                override fun onSubscribe(s: Subscription) {
                }

                override fun onNext(t: String?) {
                   println(t)
                }

                override fun onError(t: Throwable?) {
                    Utils.printLog("updateStatus failure ${(t as? Fault)?.errorMessage ?: t}")
                }

            })

    }

    interface TelemetryService{

        /**
         * Only registration carries this header, and it runs before storeKey has been given a key.
         */
        @Headers("@: NoAuth")
        @POST("device/register")
        fun registerDevice(@Body id: DeviceID): Flowable<BaseResponse<DeviceSetup>>

        /**
         * With the leading slash, Retrofit resolves this from the host root, not under the base
         * URL's path as it does with device/register.
         */
        @POST("/register")
        fun updateStatus(@Body statusUpdate: StatusUpdate): Flowable<BaseResponse<String>>
    }
}

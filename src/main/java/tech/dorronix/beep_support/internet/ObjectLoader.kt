/*
 * Makes any Flowable subscribe on the RxJava io scheduler, so that subclasses can reuse this.
 */
package tech.dorronix.beep_support.internet

import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers

open class ObjectLoader {

    fun <T> observe(observable: Flowable<T>): Flowable<T> {
        return observable.subscribeOn(Schedulers.io())
    }
}

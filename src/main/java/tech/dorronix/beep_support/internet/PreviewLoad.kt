/*
 * Used as an Rx mapping step, it returns a BaseResponse's data or throws Fault with its status and
 * message when isSuccess is false.
 */
package tech.dorronix.beep_support.internet

import io.reactivex.functions.Function

import tech.dorronix.beep_support.internet.bean.BaseResponse

class PreviewLoad<T> : Function<BaseResponse<T>, T> {

    override fun apply(t: BaseResponse<T>): T {
        if (!t.isSuccess()) {
            throw Fault(t.status, t.message)
        }

        return t.data
    }
}

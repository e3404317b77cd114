/*
 * Cancels the wrapped OkHttp call whenever invoked, ignoring the cause it receives.
 */
package app.renlevo.android.api

import okhttp3.Call

/**
 * 协程取消处理器：调用方协程取消时，取消对应的 OkHttp Call。
 */
internal class CallCancelHandler(private val call: Call)
    : (Throwable?) -> Unit {

    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}

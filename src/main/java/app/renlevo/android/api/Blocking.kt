/*
 * Keeps one process-wide offline switch, stored as an atomic flag for synchronous reads and as a
 * StateFlow for observers; while it is set, the OkHttp interceptor throws OfflineModeException
 * instead of sending the request.
 */
package app.renlevo.android.api

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.Interceptor
import okhttp3.Response

object Blocking {
    private val blocked = AtomicBoolean(false)
    private val blockedMutable = MutableStateFlow(false)

    val blockedFlow: StateFlow<Boolean> = blockedMutable

    fun isBlocked() = blocked.get()

    fun setBlocked(value: Boolean) {
        blocked.set(value)
        blockedMutable.value = value
    }

    val blockedFailure: OfflineModeException?
        get() = if (blocked.get()) OfflineModeException() else null

    /**
     * Reads the flag on each request, so a change affects only requests that reach this point
     * afterwards.
     */
    val interceptor: Interceptor = Interceptor { chain ->
        if (blocked.get()) throw OfflineModeException()
        chain.proceed(chain.request())
    }

    val networkInterceptor: Interceptor
        get() = interceptor
}

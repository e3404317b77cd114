package app.renlevo.android.api

import okhttp3.Interceptor
import okhttp3.OkHttpClient

/** Strip the app's own interceptors from an OkHttp client. */
object InterceptorStripper {

    /**
     * Returns a copy of [client] without the app's own interceptors, leaving
     * all other interceptors intact.
     */
    fun stripInterceptors(client: OkHttpClient): OkHttpClient {
        // Only the builder's interceptor list is modified, and the original client keeps its
        // interceptors.
        return client.newBuilder()
            .also { b ->
                b.interceptors().removeAll { interceptor ->
                    isOwnInterceptor(interceptor)
                }
            }
            .build()
    }

    private fun isOwnInterceptor(interceptor: Interceptor): Boolean {
        // Matching is by identity, so other instances of the same interceptor classes are kept.
        return interceptor === Blocking.interceptor ||
               interceptor === ReachabilityMonitor.recoveryInterceptor
    }
}

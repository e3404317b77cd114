package app.renlevo.android.api

import okhttp3.OkHttpClient

/** The process-wide OkHttpClient that shared requests (such as the cast relay's) go through. */
object ClientProvider {
    private val shared: OkHttpClient by lazy { OkHttpClient() }

    fun client(): OkHttpClient = shared
}

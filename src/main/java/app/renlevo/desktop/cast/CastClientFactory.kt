/*
 * Builds a RendererDiscovery backed by a new OkHttpClient on every call.
 */
package app.renlevo.desktop.cast

import app.renlevo.android.api.cast.RendererDiscovery
import okhttp3.OkHttpClient

object CastClientFactory {
    fun createCastClient(): RendererDiscovery = RendererDiscovery(OkHttpClient())
}

package app.renlevo.android.model.librarydoctor

import java.net.URI

/** Which artist picture links may be downloaded: HTTPS ones, and any on the artist search's own address. */
object ArtistPictureUrls {
    fun isAllowed(url: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        if (uri.host.isNullOrEmpty()) return false
        val search = runCatching { URI(DeezerApi.baseUrl) }.getOrNull()
        return uri.scheme.equals("https", ignoreCase = true) ||
            (search != null && uri.scheme == search.scheme && uri.host == search.host && uri.port == search.port)
    }
}

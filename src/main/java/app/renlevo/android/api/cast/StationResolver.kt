package app.renlevo.android.api.cast

import app.renlevo.android.model.dlna.PlaylistParser
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Resolves a radio station's stream URL into something a network speaker can play.
 *
 * A speaker plays URLs, not playlists, so we follow the redirect to the final
 * address and read the playlist at the other end.
 */
object StationResolver {
    sealed interface Resolution {
        data class Stream(val url: String, val mime: String) : Resolution
        data class Refused(val reason: String) : Resolution
    }

    /** Only this much of a playlist body is read. */
    private const val MAX_PLAYLIST_BYTES = 64L * 1024

    /**
     * How far to follow redirects and playlists before giving up. Without the
     * bound, a chain of playlists pointing at playlists would loop forever.
     */
    private const val MAX_HOPS = 3

    fun resolve(client: OkHttpClient, streamUrl: String): Resolution {
        var url = streamUrl
        repeat(MAX_HOPS) {
            // A malformed URL makes the builder throw, so it is refused instead.
            val request = runCatching { Request.Builder().url(url).build() }.getOrNull()
                ?: return Resolution.Refused("Could not open this station.")
            val result = runCatching {
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return Resolution.Refused("Could not open this station.")

                    // OkHttp followed the redirect for us; `response.request.url`
                    // is the address that actually answered.
                    val resolvedUrl = response.request.url.toString()
                    val contentType = response.header("Content-Type")

                    if (PlaylistParser.kindOf(resolvedUrl, contentType) == PlaylistParser.Kind.STREAM) {
                        // Hand back the post-redirect address, not the one passed in.
                        return Resolution.Stream(resolvedUrl, PlaylistParser.normalizeMimeType(contentType))
                    }

                    // Read at most MAX_PLAYLIST_BYTES (65536). A shorter body leaves less in the
                    // buffer, so take the smaller size; a missing body becomes "".
                    val body = response.body?.source()?.let { source ->
                        source.request(MAX_PLAYLIST_BYTES)
                        val take = minOf(source.buffer.size, MAX_PLAYLIST_BYTES)
                        source.buffer.readUtf8(take)
                    }.orEmpty()

                    if (PlaylistParser.isPlaylistText(body)) {
                        return Resolution.Refused("This station streams in HLS, which network speakers cannot play.")
                    }

                    // The extracted URL becomes the next hop's address.
                    PlaylistParser.extractStreamUrl(body)
                        ?: return Resolution.Refused("This station's playlist names no stream a speaker can open.")
                }
            }

            // Network or read errors thrown inside runCatching become a refusal. The returns
            // inside `use` leave resolve directly, so they never reach here.
            val next = result.getOrElse {
                return Resolution.Refused("Could not open this station.")
            }
            url = next
        }

        // Reached after three hops in which each playlist named another non-stream URL.
        return Resolution.Refused("This station's playlist names no stream a speaker can open.")
    }
}

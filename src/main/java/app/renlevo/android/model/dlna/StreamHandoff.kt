/*
 * Decides whether the app can adopt the stream a renderer is already playing instead of sending a
 * new one. extractId pulls the track id from the renderer's reported stream URL. decideHandoff
 * compares that id with the current queue entry, then the next one. The result is Adopt, carrying
 * the index and whether playback was paused, or Send.
 */
package app.renlevo.android.model.dlna

import app.renlevo.android.model.RepeatMode
import java.net.URI
import java.net.URLDecoder

object StreamHandoff {

    sealed interface HandoffDecision {
        data class Adopt(val index: Int, val resume: Boolean) : HandoffDecision
        data object Send : HandoffDecision
    }

    fun extractId(trackURI: String): String? {
        var curr = trackURI.trim()
        // The URI may arrive XML-escaped several times over; unescape up to four rounds.
        repeat(4) {
            // Rounds stop early when no entity can remain or when unescaping changes nothing.
            if (!curr.contains('&')) return@repeat
            val next = SoapCodec.unescapeXml(curr)
            if (next == curr) return@repeat
            curr = next
        }

        val uri = runCatching { URI(curr) }.getOrElse { return null }
        val path = uri.rawPath?.lowercase() ?: return null
        // Path matching ignores case.
        if (!path.endsWith("/rest/stream") && !path.endsWith("/rest/stream.view")) return null

        val query = uri.rawQuery ?: return null
        // Takes the first parameter named exactly "id" and URL-decodes it, skipping pairs that
        // fail to decode and rejecting an empty result. Example: "?u=a&id=tr%2042" gives "tr 42".
        return query.splitToSequence('&')
            .firstNotNullOfOrNull { pair ->
                if (pair.substringBefore('=') != "id" || '=' !in pair) return@firstNotNullOfOrNull null
                runCatching { URLDecoder.decode(pair.substringAfter('='), "UTF-8") }.getOrNull()
            }
            ?.takeIf { it.isNotEmpty() }
    }

    fun decideHandoff(
        transportState: String?,
        trackURI: String?,
        queueItemIds: List<String>,
        nowPlayingIndex: Int,
        repeatMode: RepeatMode
    ): HandoffDecision {
        if (nowPlayingIndex !in queueItemIds.indices) return HandoffDecision.Send
        // Only PLAYING or PAUSED_PLAYBACK can be adopted, and a paused renderer must be resumed.
        val resume = when (transportState) {
            "PLAYING" -> false
            "PAUSED_PLAYBACK" -> true
            else -> return HandoffDecision.Send
        }
        val foreignId = extractId(trackURI ?: return HandoffDecision.Send)
            ?: return HandoffDecision.Send
        if (queueItemIds[nowPlayingIndex] == foreignId) return HandoffDecision.Adopt(nowPlayingIndex, resume)
        // The renderer may already have advanced to the following queue entry.
        val nextIndex = UrlMatcher.nextIndex(nowPlayingIndex, queueItemIds.size, repeatMode)
        // A next index equal to the current one was already compared above, so it is skipped.
        if (nextIndex != null && nextIndex != nowPlayingIndex && queueItemIds[nextIndex] == foreignId) {
            return HandoffDecision.Adopt(nextIndex, resume)
        }
        return HandoffDecision.Send
    }
}

/*
 * Produces DIDL-Lite XML metadata for a single audio item, either a music track or a broadcast
 * stream, to accompany a stream URL. Both public builders assemble child elements into a string,
 * escaping each free-text value through SoapCodec, then pass it to wrapDidl, which adds the
 * namespaces and the item element. Optional track fields are written only when present and
 * non-empty or positive, so missing metadata yields fewer elements rather than empty ones.
 */
package app.renlevo.android.model.dlna

import app.renlevo.android.model.Track

object DidlBuilder {
    /**
     * The UPnP form is protocol:network:mime:extra, with wildcards for network and extra; for
     * example, audio/flac gives http-get:*:audio/flac:*.
     */
    fun protocolInfo(mimeType: String): String = "http-get:*:$mimeType:*"

    fun buildItemXml(
        track: Track,
        streamUrl: String,
        mimeType: String,
        albumArtUri: String? = null,
        sizeOverride: Long? = null,
    ): String {
        val attrs = buildString {
            append("protocolInfo=\"${protocolInfo(mimeType)}\"")
            // TimeFormatter formats the duration as a Double, and a zero or negative duration
            // leaves the attribute out.
            track.duration?.takeIf { it > 0 }?.let { append(" duration=\"${TimeFormatter.formatDuration(it.toDouble())}\"") }
            // A caller-supplied size takes precedence over the track's own size.
            val size = sizeOverride ?: track.size
            size?.takeIf { it > 0 }?.let { append(" size=\"$it\"") }
            // bitRate is taken as kilobits per second and converted to bytes per second; for
            // example, 320 becomes 320*1000/8 = 40000.
            track.bitRate?.takeIf { it > 0 }?.let { append(" bitrate=\"${(it * 1000) / 8}\"") }
        }

        val content = buildString {
            append("<dc:title>${SoapCodec.escapeXml(track.title)}</dc:title>")
            append("<upnp:class>object.item.audioItem.musicTrack</upnp:class>")
            // The artist is written twice, as upnp:artist and as dc:creator, so a renderer that
            // reads either element finds it.
            track.artist?.takeIf { it.isNotEmpty() }?.let {
                append("<upnp:artist>${SoapCodec.escapeXml(it)}</upnp:artist>")
                append("<dc:creator>${SoapCodec.escapeXml(it)}</dc:creator>")
            }
            track.album?.takeIf { it.isNotEmpty() }?.let {
                append("<upnp:album>${SoapCodec.escapeXml(it)}</upnp:album>")
            }
            track.trackNumber?.takeIf { it > 0 }?.let {
                append("<upnp:originalTrackNumber>$it</upnp:originalTrackNumber>")
            }
            track.genre?.takeIf { it.isNotEmpty() }?.let {
                append("<upnp:genre>${SoapCodec.escapeXml(it)}</upnp:genre>")
            }
            albumArtUri?.takeIf { it.isNotEmpty() }?.let {
                append("<upnp:albumArtURI>${SoapCodec.escapeXml(it)}</upnp:albumArtURI>")
            }
            // The stream URL is escaped, so '&' in a query string becomes "&amp;" inside the XML.
            append("<res $attrs>${SoapCodec.escapeXml(streamUrl)}</res>")
        }

        // The track id becomes the item's id attribute.
        return wrapDidl(track.id, content)
    }

    /**
     * Builds a live-stream item holding only a title, the audioBroadcast class, optional art and a
     * res element without duration, size or bitrate attributes.
     */
    fun buildBroadcastXml(
        id: String,
        title: String,
        streamUrl: String,
        mimeType: String,
        albumArtUri: String?,
    ): String {
        val content = buildString {
            append("<dc:title>${SoapCodec.escapeXml(title)}</dc:title>")
            append("<upnp:class>object.item.audioItem.audioBroadcast</upnp:class>")
            albumArtUri?.takeIf { it.isNotEmpty() }?.let {
                append("<upnp:albumArtURI>${SoapCodec.escapeXml(it)}</upnp:albumArtURI>")
            }
            append("<res protocolInfo=\"${protocolInfo(mimeType)}\">${SoapCodec.escapeXml(streamUrl)}</res>")
        }
        return wrapDidl(id, content)
    }

    /**
     * Every item gets parentID 0 and restricted=1, and the id is escaped because it sits inside an
     * attribute value.
     */
    private fun wrapDidl(id: String, content: String): String =
        "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
            "<item id=\"${SoapCodec.escapeXml(id)}\" parentID=\"0\" restricted=\"1\">$content</item>" +
            "</DIDL-Lite>"
}

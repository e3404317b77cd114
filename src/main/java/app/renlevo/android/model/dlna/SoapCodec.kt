package app.renlevo.android.model.dlna

/**
 * Builds the SOAP request envelopes a UPnP AVTransport or RenderingControl service expects and
 * picks the value out of the response bodies.
 *
 * Everything here is a pure string transform. Callers hand in a [SoapCodec.AvAction] and the
 * renderer's service type, then read the fields they care about back out of the reply.
 */
object SoapCodec {

    /**
     * One SOAP operation this client issues against the AVTransport or RenderingControl service.
     *
     * Carries its action name, the arguments it needs, and whether it is RenderingControl rather
     * than AVTransport.
     */
    sealed interface AvAction {
        val name: String
        /**
         * The list order is the element order in the envelope.
         */
        val arguments: List<Pair<String, String>>
        /**
         * False means the action is sent to the AVTransport service.
         */
        val isRenderingControl: Boolean get() = false

        data class SetAvTransportUri(val uri: String, val metadata: String) : AvAction {
            override val name = "SetAVTransportURI"
            /**
             * Every instance-bound action targets instance 0.
             */
            override val arguments get() = listOf("InstanceID" to "0", "CurrentURI" to uri, "CurrentURIMetaData" to metadata)
        }

        data class SetNextAvTransportUri(val uri: String, val metadata: String) : AvAction {
            override val name = "SetNextAVTransportURI"
            override val arguments get() = listOf("InstanceID" to "0", "NextURI" to uri, "NextURIMetaData" to metadata)
        }

        data object Play : AvAction {
            override val name = "Play"
            /**
             * A speed of "1" means normal playback speed.
             */
            override val arguments get() = listOf("InstanceID" to "0", "Speed" to "1")
        }

        data object Pause : AvAction {
            override val name = "Pause"
            override val arguments get() = listOf("InstanceID" to "0")
        }

        data object Stop : AvAction {
            override val name = "Stop"
            override val arguments get() = listOf("InstanceID" to "0")
        }

        data object GetTransportInfo : AvAction {
            override val name = "GetTransportInfo"
            override val arguments get() = listOf("InstanceID" to "0")
        }

        data object GetPositionInfo : AvAction {
            override val name = "GetPositionInfo"
            override val arguments get() = listOf("InstanceID" to "0")
        }

        /** Asks a receiver which file types it will take. */
        data object GetProtocolInfo : AvAction {
            override val name = "GetProtocolInfo"
            /**
             * This action takes no InstanceID, unlike the rest.
             */
            override val arguments get() = emptyList<Pair<String, String>>()
        }

        data object GetTransportSettings : AvAction {
            override val name = "GetTransportSettings"
            override val arguments get() = listOf("InstanceID" to "0")
        }

        /** Asks which URI the transport holds (GetMediaInfo, read back by [parseTransportSettings]). */
        data object GetCurrentTransportUri : AvAction {
            override val name = "GetMediaInfo"
            override val arguments get() = listOf("InstanceID" to "0")
        }

        data class Seek(val target: String, val unit: String) : AvAction {
            override val name = "Seek"
            override val arguments get() = listOf("InstanceID" to "0", "Unit" to unit, "Target" to target)
        }

        data object GetVolume : AvAction {
            override val name = "GetVolume"
            override val arguments get() = listOf("InstanceID" to "0", "Channel" to "Master")
            override val isRenderingControl = true
        }

        data class SetVolume(val value: Int) : AvAction {
            override val name = "SetVolume"
            override val arguments get() =
                listOf("InstanceID" to "0", "Channel" to "Master", "DesiredVolume" to value.coerceIn(0, 100).toString())
            override val isRenderingControl = true
        }
    }

    /** What [parseTransportInfo] reads out of a GetTransportInfo reply. */
    data class TransportInfo(val state: String, val status: String?) {
        val isPlaying: Boolean get() = state == "PLAYING"
        /**
         * This covers PAUSED_PLAYBACK and PAUSED_RECORDING.
         */
        val isPaused: Boolean get() = state.startsWith("PAUSED")
        /**
         * No media loaded counts as stopped.
         */
        val isStopped: Boolean get() = state == "STOPPED" || state == "NO_MEDIA_PRESENT"
    }

    /**
     * What [parsePositionInfo] reads out of a GetPositionInfo reply.
     *
     * Times are in seconds. Duration is null when the reply has no positive duration.
     */
    data class PositionInfo(val elapsedSeconds: Double, val durationSeconds: Double?, val trackUri: String?)

    /** The soapAction header value for an [action] on [serviceType], quotes included. */
    fun soapActionValue(serviceType: String, action: AvAction): String = "\"$serviceType#${action.name}\""

    /** The content type plus SOAP action header pair a device expects on every request. */
    fun buildHeaders(serviceType: String, action: AvAction): Map<String, String> = mapOf(
        "Content-Type" to """text/xml; charset="utf-8"""",
        "SOAPACTION" to soapActionValue(serviceType, action),
    )

    /**
     * Builds the SOAP envelope for [action] on the service named by [serviceType].
     *
     * Argument values are escaped since a track URI or its metadata can carry XML characters.
     */
    fun buildEnvelope(serviceType: String, action: AvAction): String {
        // Only the values are escaped, so argument names must be plain element names. Elements are
        // joined with no separator.
        val arguments = action.arguments.joinToString("") { (name, value) ->
            "<$name>${escapeXml(value)}</$name>"
        }
        val actionName = action.name
        return """<?xml version="1.0" encoding="utf-8"?>""" +
            """<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" """ +
            """s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">""" +
            "<s:Body><u:$actionName xmlns:u=\"$serviceType\">$arguments</u:$actionName></s:Body>" +
            "</s:Envelope>"
    }

    /**
     * Pulls the transport state out of a GetTransportInfo reply, or null when there is none. A
     * blank state element is the same as a missing one.
     */
    fun parseTransportInfo(body: String): TransportInfo? {
        val state = extractElement("CurrentTransportState", body)?.trim()
        // Trimming first means a whitespace-only state is also rejected.
        if (state.isNullOrEmpty()) return null
        return TransportInfo(state, extractElement("CurrentTransportStatus", body)?.trim())
    }

    /**
     * Pulls the elapsed time, duration and current URI out of a GetPositionInfo reply, or null
     * when there is no readable elapsed time.
     */
    fun parsePositionInfo(body: String): PositionInfo? {
        // A missing RelTime, or one that parseDuration cannot read, drops the whole reply.
        val elapsed = extractElement("RelTime", body)?.let { TimeFormatter.parseDuration(it) } ?: return null
        val durationText = extractElement("TrackDuration", body)
        // A zero duration, such as "0:00:00" from a stream, becomes null in the same way as a
        // missing or unreadable one.
        val duration = durationText?.let { TimeFormatter.parseDuration(it) }?.takeIf { it > 0 }
        val track = extractElement("TrackURI", body)?.trim()
        return PositionInfo(elapsed, duration, track)
    }

    /** The play mode out of a GetTransportSettings reply, or null when absent or blank. */
    fun parsePlayMode(body: String): String? = extractElement("CurrentPlayMode", body)?.trim()?.takeIf { it.isNotEmpty() }

    /** The transport's current URI out of a GetMediaInfo reply, or null when absent or blank. */
    fun parseTransportSettings(body: String): String? = extractElement("CurrentURI", body)?.trim()?.takeIf { it.isNotEmpty() }

    /** The current volume out of a GetVolume reply, or null when absent or not a number. */
    fun parseVolume(body: String): Int? = extractElement("CurrentVolume", body)?.trim()?.toIntOrNull()

    /**
     * The lowercased MIME types of the receiver's http-get sink entries from a GetProtocolInfo
     * reply; empty when the sink list is missing or blank. Wildcard and empty types are skipped.
     */
    fun parseSinkProtocols(body: String): Set<String> {
        val sink = extractElement("Sink", body).orEmpty()
        if (sink.isBlank()) return emptySet()
        return buildSet {
            // Entries are comma-separated. Duplicates collapse because the result is a set.
            for (entry in sink.split(",")) {
                // An entry looks like "http-get:*:audio/mpeg:*". The third field is the MIME type,
                // and entries with fewer than three fields are skipped.
                val parts = entry.trim().split(":")
                if (parts.size < 3) continue
                if (!parts[0].equals("http-get", ignoreCase = true)) continue
                val mime = parts[2].trim().lowercase()
                if (mime.isNotEmpty() && mime != "*") add(mime)
            }
        }
    }

    /** The UPnP error code out of a SOAP fault body, or null when there is none. */
    fun parseErrorCode(body: String): Int? = extractElement("errorCode", body)?.trim()?.toIntOrNull()

    /** A human sentence for a UPnP error code, or null when the code is null. */
    fun describeError(code: Int?): String? = when (code) {
        null -> null
        701 -> "The device is in the middle of something else."
        704 -> "The device does not play this format."
        705 -> "The device is busy with a previous track."
        710 -> "The device does not accept this kind of seek."
        714 -> "The device refused the file type."
        716 -> "The device could not fetch the track over the network."
        600 -> "The device refused the address. Receivers without TLS cannot open an https link."
        else -> "The device refused it (error $code)."
    }

    /** The text inside `<name>` in [xml], namespace prefixes ignored, or null when absent. */
    fun extractElement(name: String, xml: String): String? {
        // The name is put into the pattern as it stands, so it must be a plain element name. The
        // match is non-greedy and only the first one is taken, so a repeated element yields its
        // first value. The open and close prefixes are matched independently of each other.
        val regex = Regex("""<(?:[A-Za-z0-9]+:)?$name[^>]*>(.*?)</(?:[A-Za-z0-9]+:)?$name>""", RegexOption.DOT_MATCHES_ALL)
        return regex.find(xml)?.groupValues?.get(1)?.let { unescapeXml(it) }
    }

    /** Escapes the five entities that matter for embedding text in an XML element. */
    fun escapeXml(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")

    /**
     * &amp; is replaced last, so "&amp;lt;" comes back as the literal text "&lt;" and not "<". The
     * escape above runs in the opposite order, with & first, so the entities it adds are not
     * escaped a second time.
     */
    fun unescapeXml(text: String): String = text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
}

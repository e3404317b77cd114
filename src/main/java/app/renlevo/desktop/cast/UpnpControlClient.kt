package app.renlevo.desktop.cast

import app.renlevo.android.api.cast.CastDevice
import app.renlevo.android.model.Track
import app.renlevo.android.model.dlna.DidlBuilder
import app.renlevo.android.model.dlna.ErrorDetector
import app.renlevo.android.model.dlna.SoapCodec
import app.renlevo.android.model.dlna.SoapCodec.AvAction
import app.renlevo.android.model.dlna.SoapCodec.PositionInfo
import app.renlevo.android.model.dlna.SoapCodec.TransportInfo
import app.renlevo.android.model.dlna.TimeFormatter
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends SoapCodec-built commands to a UPnP media renderer and reports the outcome.
 */
class UpnpControlClient(
    private val http: OkHttpClient = OkHttpClient(),
    private val verifyMs: Long = 2500L,
) {
    /**
     * Outcome of sending one SOAP command.
     *
     * [ok] is true when the renderer answered HTTP 200. On failure, [error] carries a message, [faultCode] carries the UPnP error number parsed from the reply (null otherwise), and [httpStatus] is the reply's status (null when no reply came). [body] is kept so callers can parse action-specific reply fields.
     */
    data class Result(
        val ok: Boolean,
        val body: String = "",
        val error: String? = null,
        val faultCode: Int? = null,
        val httpStatus: Int? = null,
    ) {
        /**
         * The renderer answered, but with a status other than 200. False when
         * the request never got an answer (httpStatus == null).
         */
        val isHttpError: Boolean get() = !ok && httpStatus != null
    }

    /**
     * Send one SOAP command to the renderer's control URL for [action].
     *
     * Builds the SOAP envelope and headers via SoapCodec, POSTs them to the appropriate service URL on [device], and inspects the response. On HTTP 200 the body is returned with [Result.ok] = true. Any other status is treated as a SOAP fault:
     *   The UPnP error code is extracted; [Result.faultCode] is set
     *   [Result.error] uses the code's description (via SoapCodec.describeError) or falls back to errorDescription / faultstring text.
     * Transport failures (connection refused, timeout, etc.) also return a [Result] with [Result.httpStatus] = null rather than throwing.
     */
    fun send(device: CastDevice, action: AvAction): Result {
        // GetProtocolInfo goes to ConnectionManager, actions with a channel go to
        // RenderingControl, and all others go to AVTransport. A null URL for the chosen service
        // returns a failed Result before any request is built.
        val url = when {
            action is AvAction.GetProtocolInfo -> device.connectionManagerUrl
            action.isRenderingControl -> device.renderingControlUrl
            else -> device.transportControlUrl
        } ?: return Result(false, error = "This device does not offer volume control.")

        // This must take the same branch as the URL above, so the service type in the envelope and
        // headers matches the endpoint the request is posted to.
        val service = when {
            action is AvAction.GetProtocolInfo -> "urn:schemas-upnp-org:service:ConnectionManager:1"
            action.isRenderingControl -> "urn:schemas-upnp-org:service:RenderingControl:1"
            else -> "urn:schemas-upnp-org:service:AVTransport:1"
        }
        val request = Request.Builder()
            .url(url)
            .post(
                SoapCodec.buildEnvelope(service, action)
                    .toRequestBody("text/xml; charset=\"utf-8\"".toMediaType()),
            )
            .apply { SoapCodec.buildHeaders(service, action).forEach { (name, value) -> header(name, value) } }
            .build()
        // runCatching turns any exception from the call or the body read into a failed Result with
        // httpStatus null, so isHttpError stays false for transport failures.
        return runCatching {
            http.newCall(request).execute().use {
                // The body is read before the status check so a fault reply's XML is still there
                // to parse. A missing body becomes "".
                val body = it.body?.string().orEmpty()
                // Only exactly 200 counts as success; any other 2xx status also takes the fault
                // path.
                if (it.code == 200) {
                    Result(true, body = body, httpStatus = it.code)
                } else {
                    val code = SoapCodec.parseErrorCode(body)
                    // Error text falls back in order: the description for the parsed code, then
                    // the reply's errorDescription, then faultstring, then "HTTP <status>", e.g.
                    // "HTTP 500" when the body names nothing.
                    val description = SoapCodec.describeError(code)
                        ?: SoapCodec.extractElement("errorDescription", body)
                        ?: SoapCodec.extractElement("faultstring", body)
                        ?: "HTTP ${it.code}"
                    Result(false, body = body, error = description, faultCode = code, httpStatus = it.code)
                }
            }
        }.getOrElse { e ->
            Result(false, error = e.message ?: e::class.simpleName.orEmpty())
        }
    }

    /** Queue [uri] on the renderer and start playback immediately. */
    fun setTrack(device: CastDevice, track: Track, uri: String, serverName: String, baseUrl: String?): Result =
        playUri(device, uri, DidlBuilder.buildItemXml(track, uri, serverName, baseUrl))

    /** Play a live internet-radio station at [uri]. */
    fun setUri(device: CastDevice, name: String, description: String, uri: String, logoUrl: String, serverName: String?): Result =
        playUri(device, uri, DidlBuilder.buildBroadcastXml(name, description, uri, logoUrl, serverName))

    /**
     * Stop the renderer unless it already reports being stopped, set [uri] with SetAVTransportURI and play it.
     *
     * A 705 fault on SetAVTransportURI gets one retry after another stop.
     */
    private fun playUri(device: CastDevice, uri: String, metadata: String): Result {
        // When the transport state cannot be read, the pre-stop is skipped entirely. The 250 ms
        // pause after Stop comes before the new URI is sent.
        getTransportInfo(device)?.let { if (!it.isStopped) { send(device, AvAction.Stop); Thread.sleep(250L) } }
        var refused = send(device, AvAction.SetAvTransportUri(uri, metadata))
        // Only fault 705 gets the retry, and only once. Any other failure, or a second 705, is
        // returned as it is.
        if (!refused.ok && refused.faultCode == 705) {
            send(device, AvAction.Stop); Thread.sleep(250L)
            refused = send(device, AvAction.SetAvTransportUri(uri, metadata))
        }
        // Play is sent only after SetAVTransportURI was accepted.
        if (!refused.ok) return refused
        return send(device, AvAction.Play)
    }

    /** Sink protocol entries from a getProtocolInfo call, or empty when the device has no ConnectionManager or the call fails. */
    fun getProtocolInfo(device: CastDevice): Set<String> {
        // With no ConnectionManager URL, no request is made at all.
        if (device.connectionManagerUrl == null) return emptySet()
        val result = send(device, AvAction.GetProtocolInfo)
        if (!result.ok) return emptySet()
        return SoapCodec.parseSinkProtocols(result.body)
    }

    /**
     * Whether the renderer is done after a stop.
     *
     * Waits [verifyMs], then reads GetTransportInfo: a readable transport that reports an error is not done; anything else, including no answer, counts as done.
     */
    fun isPlaybackDone(device: CastDevice): Boolean {
        // This blocks the calling thread for verifyMs, 2500 ms by default, before the state is
        // read.
        Thread.sleep(verifyMs)
        // A failed call or an unparsable state both land here as null.
        val state = getTransportInfo(device) ?: return true   // unreadable transport counts as done
        return !ErrorDetector.hasError(state)                 // a readable but broken transport is NOT done
    }

    /** Stop the current playback on the Renderer. */
    fun stop(device: CastDevice): Result = send(device, AvAction.Stop)

    /**
     * Put [track] in the renderer's **next-track slot**, so it plays when the current one ends.
     */
    fun queueTrack(device: CastDevice, track: Track, uri: String, serverName: String, baseUrl: String?): Result =
        send(device, AvAction.SetNextAvTransportUri(uri, DidlBuilder.buildItemXml(track, uri, serverName, baseUrl)))

    /** Empty the next-track slot. */
    fun clearQueue(device: CastDevice): Result = send(device, AvAction.SetNextAvTransportUri("", ""))

    /** Resume playback. */
    fun play(device: CastDevice): Result = send(device, AvAction.Play)

    /** Pause playback. */
    fun pause(device: CastDevice): Result = send(device, AvAction.Pause)

    /** Set the volume to [percent]. */
    fun setVolume(device: CastDevice, percent: Int): Result = send(device, AvAction.SetVolume(percent))

    /** Current volume, or null on failure. */
    fun getVolume(device: CastDevice): Int? {
        val result = send(device, AvAction.GetVolume)
        return if (result.ok) SoapCodec.parseVolume(result.body) else null
    }

    /**
     * The URI this renderer reports it is playing, read with one SOAP call.
     *
     * null when the renderer will not say.
     */
    fun getCurrentUri(device: CastDevice): String? {
        val result = send(device, AvAction.GetPositionInfo)
        return if (result.ok) SoapCodec.parsePositionInfo(result.body)?.trackUri else null
    }

    /**
     * The renderer's reported transport state, or null when the call fails.
     */
    fun getTransportInfo(device: CastDevice): TransportInfo? {
        val result = send(device, AvAction.GetTransportInfo)
        return if (result.ok) SoapCodec.parseTransportInfo(result.body) else null
    }

    /**
     * Renderer-reported playback position and duration, or null when the call fails.
     */
    fun getDeviceInfo(device: CastDevice): PositionInfo? {
        val result = send(device, AvAction.GetPositionInfo)
        return if (result.ok) SoapCodec.parsePositionInfo(result.body) else null
    }

    /**
     * Seek to [position] seconds.
     *
     * [absolute] chooses the UPnP unit: `ABS_TIME` when true, `REL_TIME` otherwise.
     */
    fun seekTo(device: CastDevice, position: Double, absolute: Boolean): Result =
        send(device, AvAction.Seek(TimeFormatter.formatDuration(position), if (absolute) "ABS_TIME" else "REL_TIME"))
}

package app.renlevo.android.api.cast

import app.renlevo.android.model.dlna.DeviceUrlBuilder
import app.renlevo.android.model.dlna.SoapCodec
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URISyntaxException
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Discovers UPnP/DLNA MediaRenderers on the LAN and parses their device descriptions so
 * playback can be handed over to one. Covers M-SEARCH, description XML parsing, and
 * service control URL discovery.
 */
class RendererDiscovery(http: OkHttpClient) {
    /**
     * Every description and SCPD fetch shares this 3-second call limit, so an unresponsive
     * renderer cannot hold up a discovery round.
     */
    private val client = http.newBuilder()
        .callTimeout(Duration.ofSeconds(3))
        .build()

    private val _speakers = MutableStateFlow<List<CastDevice>>(emptyList())

    /** Accumulated set of renderers found so far, deduplicated by description URL. */
    val speakers: StateFlow<List<CastDevice>> = _speakers

    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning

    private var discoveryJob: Job? = null

    fun start(scope: CoroutineScope) {
        // A second call while a scan is running does nothing. Once the previous job finishes, a
        // new scan can start.
        if (discoveryJob?.isActive == true) return
        discoveryJob = scope.launch(Dispatchers.IO) {
            discoverSpeakers()
        }
    }

    /**
     * Runs one M-SEARCH round, fetches + parses each responding renderer's description and
     * merges the resulting [CastDevice]s into [speakers] (keyed by description URL, newer
     * entries replacing older ones). While this search is in flight, [scanning] reports true.
     *
     * @return the devices that answered this round.
     */
    suspend fun discoverSpeakers(): List<CastDevice> = withContext(Dispatchers.IO) {
        _scanning.value = true
        try {
            val locations = searchLocations()
            // Fetch + parse each renderer's description concurrently; failed fetches drop out.
            val found = locations
                .map { loc -> async { runCatching { describeDevice(loc) }.getOrNull() } }
                .awaitAll()
                .filterNotNull()
            // Existing entries are inserted first, so a device found again replaces the stored
            // one. LinkedHashMap keeps a replaced key in its original position, so rediscovered
            // devices keep their place in the list and new ones go to the end.
            _speakers.update { current ->
                val merged = LinkedHashMap<String, CastDevice>()
                current.forEach { merged[it.descriptionUrl] = it }
                found.forEach { merged[it.descriptionUrl] = it }
                merged.values.toList()
            }
            found
        } finally {
            // The flag is cleared even if the search fails or the coroutine is cancelled.
            _scanning.value = false
        }
    }

    /**
     * Probes the candidate description URLs for a speaker address entered by the user and,
     * if one yields a usable [CastDevice], merges it into [speakers] and returns it. Null
     * when no candidate describes a device with an AVTransport service.
     */
    suspend fun lookupSpeaker(address: String): CastDevice? = withContext(Dispatchers.IO) {
        // Candidates are tried one at a time, in order, and the search stops at the first that
        // describes a usable device.
        val device = DeviceUrlBuilder.buildCandidateUrls(address).firstNotNullOfOrNull { url ->
            runCatching { describeDevice(url) }.getOrNull()
        } ?: return@withContext null
        _speakers.update { current ->
            val merged = LinkedHashMap<String, CastDevice>()
            current.forEach { merged[it.descriptionUrl] = it }
            merged[device.descriptionUrl] = device
            merged.values.toList()
        }
        device
    }

    /**
     * Probes previously-saved speakers by their remembered description URLs, merges any
     * that answer into [speakers], and returns those that answered. Failures are silent,
     * and unlike [discoverSpeakers] it does not touch [scanning].
     */
    suspend fun refreshSavedSpeakers(saved: List<SavedSpeaker>): List<CastDevice> = withContext(Dispatchers.IO) {
        if (saved.isEmpty()) return@withContext emptyList()
        val found = saved
            .map { s -> async { runCatching { describeDevice(s.descriptionUrl) }.getOrNull() } }
            .awaitAll()
            .filterNotNull()
        // When nothing answers, speakers is left as it was.
        if (found.isEmpty()) return@withContext emptyList()
        _speakers.update { current ->
            val merged = LinkedHashMap<String, CastDevice>()
            current.forEach { merged[it.descriptionUrl] = it }
            found.forEach { merged[it.descriptionUrl] = it }
            merged.values.toList()
        }
        found
    }

    /** Removes a renderer from [speakers] by UDN. */
    fun removeSpeaker(udn: String) {
        // Entries are keyed by description URL but removed by UDN, so every entry sharing this UDN
        // is dropped.
        _speakers.value = _speakers.value.filter { it.udn != udn }
    }

    /**
     * Sends M-SEARCH on every usable multicast network interface in turn and collects the
     * LOCATION URLs that respond, deduplicated. Each interface gets the query twice on the
     * same socket, separated by a short pause.
     */
    private fun searchLocations(): List<String> {
        // Searches for UPnP MediaRenderer devices.
        val mSearch =
            ("M-SEARCH * HTTP/1.1\r\n" +
                "HOST: $SSDP_ADDRESS:$SSDP_PORT\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: $MX_SECONDS\r\n" +
                "ST: $SEARCH_TARGET\r\n" +
                "\r\n").toByteArray(Charsets.UTF_8)
        val address = InetAddress.getByName(SSDP_ADDRESS)
        val locations = linkedSetOf<String>()
        for (networkInterface in multicastInterfaces()) {
            // A failure on one interface is swallowed, and the search moves on to the next
            // interface.
            runCatching {
                MulticastSocket().use { socket ->
                    socket.networkInterface = networkInterface
                    // The 1-second receive timeout lets the loop wake up and check the deadline.
                    // One interface can take about 250 ms plus 4 s, and up to 1 s more. Interfaces
                    // are probed one after another, so three interfaces can take about 13 s or
                    // longer.
                    socket.soTimeout = SOCKET_TIMEOUT_MS
                    val packet = DatagramPacket(mSearch, mSearch.size, InetSocketAddress(address, SSDP_PORT))
                    socket.send(packet)
                    // Send the query a second time after a short pause.
                    Thread.sleep(REPLY_SEPARATION_MS)
                    socket.send(packet)

                    val deadline = System.currentTimeMillis() + READ_DEADLINE_MS
                    // The buffer is reused for every receive, which works because each reply is
                    // copied into a String before the next one. A datagram longer than 8192 bytes
                    // is cut off.
                    val buffer = ByteArray(8192)
                    while (System.currentTimeMillis() < deadline) {
                        val reply = DatagramPacket(buffer, buffer.size)
                        try {
                            socket.receive(reply)
                        } catch (_: SocketTimeoutException) {
                            continue // no reply this tick; the overall deadline still bounds the loop
                        } catch (_: Exception) {
                            // Any other receive error ends this interface's loop. Locations
                            // already collected are kept.
                            break
                        }
                        val text = String(reply.data, 0, reply.length, Charsets.UTF_8)
                        parseLocation(text)?.let { locations.add(it) }
                    }
                }
            }
        }
        return locations.toList()
    }

    private fun multicastInterfaces(): List<NetworkInterface> =
        runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces()).filter { iface ->
                runCatching { iface.isUp && !iface.isLoopback && iface.supportsMulticast() }
                    .getOrDefault(false)
            }
        }.getOrDefault(emptyList())

    /**
     * The first pass only accepts an http URL. The fallback returns the first Location line
     * without that check. The result is null only when no line starts with a Location header.
     */
    internal fun parseLocation(response: String): String? {
        val direct = response.lineSequence()
            .firstOrNull { it.startsWith("LOCATION:", ignoreCase = true) }
            ?.substringAfter(':')
            ?.trim()
            ?.takeIf { it.startsWith("http", ignoreCase = true) }
        if (direct != null) return direct

        return response.lineSequence()
            .firstOrNull { it.startsWith("Location:", ignoreCase = true) }
            ?.substringAfter(':')
            ?.trim()
    }

    /**
     * Fetches and parses one renderer's description XML. Accepts any UPnP device that
     * advertises an AVTransport service, regardless of its declared device type.
     */
    @Throws(URISyntaxException::class)
    internal fun describeDevice(descriptionUrl: String): CastDevice? {
        val xml = fetchText(descriptionUrl) ?: return null

        val friendlyName = SoapCodec.extractElement("friendlyName", xml)?.trim().orEmpty()
            .ifEmpty { URI(descriptionUrl).host ?: "Speaker" }
        // When the UDN is missing, the description URL stands in for it, so removeSpeaker still
        // has a key to match.
        val udn = SoapCodec.extractElement("UDN", xml)?.trim().orEmpty().ifEmpty { descriptionUrl }

        // A device without an AVTransport control URL cannot be cast to, so it is skipped
        // entirely.
        val avTransportControl = controlUrl(xml, AVTRANSPORT, descriptionUrl) ?: return null
        val renderingControl = controlUrl(xml, RENDERING_CONTROL, descriptionUrl)
        val connectionManager = controlUrl(xml, CONNECTION_MANAGER, descriptionUrl)

        val avTransportScpd = scpdUrl(xml, AVTRANSPORT, descriptionUrl)
        // This costs one extra fetch. A missing SCPD, a failed fetch or a non-200 reply all count
        // as false.
        val supportsNextUri = avTransportScpd
            ?.let { fetchText(it) }
            ?.contains("SetNextAVTransportURI") == true

        val manufacturer = SoapCodec.extractElement("manufacturer", xml)?.trim()?.takeIf { it.isNotEmpty() }
        val modelName = SoapCodec.extractElement("modelName", xml)?.trim()?.takeIf { it.isNotEmpty() }

        return CastDevice(
            udn = udn,
            name = friendlyName,
            descriptionUrl = descriptionUrl,
            transportControlUrl = avTransportControl,
            renderingControlUrl = renderingControl,
            connectionManagerUrl = connectionManager,
            supportsNextUri = supportsNextUri,
            manufacturer = manufacturer,
            modelName = modelName,
        )
    }

    internal fun controlUrl(
        xml: String,
        serviceTypeSuffix: String,
        descriptionUrl: String,
    ): String? = serviceTag(xml, serviceTypeSuffix, "controlURL")?.let { resolveUrl(descriptionUrl, it) }

    internal fun scpdUrl(xml: String, serviceTypeSuffix: String, descriptionUrl: String): String? =
        serviceTag(xml, serviceTypeSuffix, "SCPDURL")?.let { resolveUrl(descriptionUrl, it) }

    private fun serviceTag(xml: String, serviceTypeSuffix: String, tag: String): String? {
        val services = Regex("<service>(.*?)</service>", RegexOption.DOT_MATCHES_ALL)
            .findAll(xml)
            .map { it.groupValues[1] }
        // The match is case-insensitive and accepts any service version. If several services
        // match, the first one in document order wins.
        val service = services.firstOrNull { it.contains(":service:$serviceTypeSuffix:", ignoreCase = true) } ?: return null
        return SoapCodec.extractElement(tag, service)?.trim()?.takeIf { it.isNotEmpty() }
    }

    internal fun resolveUrl(base: String, relative: String): String? =
        runCatching { URI(base).resolve(relative).toString() }.getOrNull()

    private fun fetchText(url: String): String? = runCatching {
        client
            .newCall(Request.Builder().url(url).header("User-Agent", "RenleVo").build())
            .execute()
            .use { response -> if (response.code == 200) response.body?.string() else null }
    }.getOrNull()

    private companion object {
        const val SSDP_ADDRESS = "239.255.255.250"
        const val SSDP_PORT = 1900
        const val SEARCH_TARGET = "urn:schemas-upnp-org:device:MediaRenderer:1"
        const val AVTRANSPORT = "AVTransport"
        const val RENDERING_CONTROL = "RenderingControl"
        const val CONNECTION_MANAGER = "ConnectionManager"
        const val MX_SECONDS = 2
        const val SOCKET_TIMEOUT_MS = 1000
        const val READ_DEADLINE_MS = 4000L
        const val REPLY_SEPARATION_MS = 250L
    }
}

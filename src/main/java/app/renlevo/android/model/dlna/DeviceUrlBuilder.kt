package app.renlevo.android.model.dlna

/**
 * Builds the candidate device-description URLs to probe when the user enters a host or `host:port`
 * by hand. The order puts the most likely description location first but still includes common
 * fallbacks. A pure function (no I/O).
 */
object DeviceUrlBuilder {

    fun buildCandidateUrls(input: String): List<String> {
        val raw = input.trim()
        if (raw.isEmpty()) return emptyList()
        // Input beginning with "http", in any case, is taken as a full URL and probed alone.
        if (raw.startsWith("http", true)) return listOf(raw)
        // The trailing slash is removed first so that "host/" still gets every fallback.
        val hostPort = raw.removeSuffix("/")
        if (hostPort.substringAfter('/', "").isNotEmpty()) return listOf("http://$hostPort")
        return listOf(
            "http://$hostPort",
            "http://$hostPort/description.xml",
            "http://$hostPort/upnp/desc/aios_device/aios_device.xml",
            "http://$hostPort/",
            deviceDescriptionUrl(hostPort)
        )
    }

    /**
     * The `/xml/device_description.xml` location: on the given port if one is present, otherwise on
     * port 1400.
     */
    private fun deviceDescriptionUrl(hostPort: String): String {
        return if (hasPort(hostPort)) {
            "http://$hostPort/xml/device_description.xml"
        } else {
            "http://$hostPort:1400/xml/device_description.xml"
        }
    }

    private fun hasPort(hostPort: String): Boolean {
        if (hostPort.startsWith("[")) {
            // A bracketed IPv6 host has a port only after "]:". "[fe80::1]:8080" has one,
            // "[fe80::1]" has none.
            return hostPort.substringAfterLast("]:", "").isNotEmpty()
        }
        val suffix = hostPort.substringAfterLast(':', "")
        // Exactly one colon is required, so an unbracketed IPv6 literal such as "fe80::1" is never
        // read as host plus port.
        return suffix.isNotEmpty() && suffix.all { it.isDigit() } &&
            hostPort.count { it == ':' } == 1
    }
}

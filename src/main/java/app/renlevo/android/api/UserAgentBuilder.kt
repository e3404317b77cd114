package app.renlevo.android.api

/**
 * Builds the User-Agent header for each platform.
 *
 * [buildUserAgent] selects the per-platform format; the OS detection reads
 * from the [System] properties.
 */
object UserAgentBuilder {

    enum class Platform {
        ANDROID, ANDROID_TV, WEAR, LINUX, WINDOWS
    }

    /**
     * Builds a User-Agent string for the specified platform.
     */
    fun buildUserAgent(platform: Platform, version: String, osVersion: String, arch: String): String =
        when (platform) {
            Platform.ANDROID -> {
                // A blank OS version is reported as Android 0 so the header keeps its fixed shape.
                val android = osVersion.ifBlank { "0" }
                "RenleVo-Android/$version (Linux; Android $android)"
            }
            Platform.ANDROID_TV -> {
                val android = osVersion.ifBlank { "0" }
                "RenleVo-AndroidTV/$version (Linux; Android $android)"
            }
            Platform.WEAR -> {
                val android = osVersion.ifBlank { "0" }
                "RenleVo-Wear/$version (Linux; Android $android)"
            }
            Platform.LINUX -> {
                val linuxArch = normalizeArch(arch)
                "RenleVo-Linux/$version (X11; Linux $linuxArch)"
            }
            Platform.WINDOWS -> {
                val win = windowsVersion(osVersion)
                val winArch = windowsArch(arch)
                "RenleVo-Windows/$version (Windows NT $win; $winArch)"
            }
        }

    /**
     * Detects the platform from the given OS name: names containing "win"
     * give [Platform.WINDOWS], all others [Platform.LINUX].
     */
    fun buildUserAgentForOs(
        version: String,
        osName: String = System.getProperty("os.name") ?: "",
        osVersion: String = System.getProperty("os.version") ?: "",
        arch: String = System.getProperty("os.arch") ?: "",
    ): String {
        val platform = when {
            // Case-insensitive substring test, so "Windows 11" and "WINDOWS" both select WINDOWS.
            osName.lowercase().contains("win") -> Platform.WINDOWS
            else -> Platform.LINUX
        }
        return buildUserAgent(platform, version, osVersion, arch)
    }

    // Cached User-Agent, read by the network interceptors.
    @Volatile
    private var cachedUserAgent: String? = null

    /**
     * Stays null until setCachedUserAgent is called; interceptors then leave the header unset.
     */
    fun getCachedUserAgent(): String? = cachedUserAgent

    fun setCachedUserAgent(ua: String?) {
        cachedUserAgent = ua
    }

    /**
     * "AMD64" gives "x86_64", "arm64" gives "aarch64", blank gives "x86_64"; other values pass
     * through unchanged, keeping their case.
     */
    private fun normalizeArch(arch: String): String =
        when (arch.lowercase()) {
            "x86_64", "amd64" -> "x86_64"
            "arm64" -> "aarch64"
            "" -> "x86_64"
            else -> arch
        }

    /** Windows architecture from an arch string: "Win64; x64" / "ARM64". */
    private fun windowsArch(arch: String): String =
        when (arch.lowercase()) {
            "x86_64", "amd64" -> "Win64; x64"
            "aarch64", "arm64" -> "ARM64"
            else -> "Win64; x64"
        }

    /**
     * The whole string must match, so "10.0" is kept while "10" or "10.0.19045" becomes "10.0".
     */
    private fun windowsVersion(osVersion: String): String {
        // If osVersion looks like "major.minor", use it; otherwise report 10.0.
        return if (Regex("""\d+\.\d+""").matches(osVersion)) osVersion else "10.0"
    }
}

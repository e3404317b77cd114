package app.renlevo.desktop.librarydoctor

import app.renlevo.desktop.licensing.LicenseManager
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * App-level platform availability gate.
 */
internal object PlatformGate {
    /**
     * Starts false, so on platforms that [isSupported] accepts, [isEnabled] stays false until this
     * is set; elsewhere it is ignored.
     */
    val availability = MutableStateFlow(false)

    /** True unless the OS name starts with "Linux" or [LicenseManager.isMacOS] accepts it. */
    fun isSupported(os: String? = System.getProperty("os.name")): Boolean =
        !os.orEmpty().startsWith("Linux") && !LicenseManager.isMacOS(os)

    /**
     * True on every platform that [isSupported] rejects; elsewhere it follows [forced], which
     * defaults to the [availability] switch.
     */
    fun isEnabled(
        forced: Boolean = availability.value,
        os: String? = System.getProperty("os.name"),
    ): Boolean = !isSupported(os) || forced
}

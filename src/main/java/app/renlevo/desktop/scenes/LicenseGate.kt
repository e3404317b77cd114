package app.renlevo.desktop.scenes

import app.renlevo.desktop.licensing.LicenseManager

/**
 * An activated install never needs the check, whatever the OS name, including null.
 */
object LicenseGate {
    /** The gate shows only when not yet activated and the OS is not exempt from licensing. */
    fun needsLicenseCheck(activated: Boolean, osName: String? = System.getProperty("os.name")): Boolean =
        !activated && !LicenseManager.isLicenseExempt(osName)
}

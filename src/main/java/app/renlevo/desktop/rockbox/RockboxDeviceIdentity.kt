package app.renlevo.desktop.rockbox

import java.io.File

/** Identity of the connected Rockbox DAP, read from its own files. */
data class RockboxDeviceIdentity(
    val targetID: String,      // raw "Target:" value, e.g. "agptekrocker"
    val modelName: String,     // display name, e.g. "iPod Video (5th/5.5G)"
    val manufacturer: String,  // "Hifiwalker / AGPTEK", "Rockbox" fallback, ...
    val width: Int,            // 0 when unknown
    val height: Int,           // 0 when unknown
    val serial: String?,       // from iPod_Control/Device/SysInfo; null when absent
    val firmwareVersion: String?, // from "Version:" in rockbox-info.txt; null when absent
) {
    /**
     * For example, 320 and 240 give "320x240"; if either side is zero, the result is "unknown".
     */
    val resolution: String get() = if (width > 0 && height > 0) "${width}x${height}" else "unknown"

    companion object {
        // Known targets with their display name and screen resolution.
        private val specs: Map<String, Spec> = mapOf(
            "ipod1g2g" to Spec("iPod 1st/2nd Gen", 160, 128),
            "ipod3g" to Spec("iPod 3rd Gen", 160, 128),
            "ipod4g" to Spec("iPod 4th Gen (Grayscale)", 160, 128),
            "ipodcolor" to Spec("iPod Color/Photo", 220, 176),
            "ipodmini1g" to Spec("iPod Mini 1st Gen", 138, 110),
            "ipodmini2g" to Spec("iPod Mini 2nd Gen", 138, 110),
            "ipodnano1g" to Spec("iPod Nano 1st Gen", 176, 132),
            "ipodnano2g" to Spec("iPod Nano 2nd Gen", 176, 132),
            "ipodvideo" to Spec("iPod Video (5th/5.5G)", 320, 240),
            "ipod6g" to Spec("iPod Classic (6th/7th Gen)", 320, 240),
        )

        /** Best-effort manufacturer from the target id; unknown targets get "Rockbox". */
        fun vendorFor(targetId: String): String = when {
            // Checks run top to bottom and the first match wins; only "agptekrocker" needs an
            // exact match.
            targetId.startsWith("ipod") -> "Apple"
            targetId == "agptekrocker" -> "Hifiwalker / AGPTEK"
            targetId.startsWith("iriver") -> "iriver"
            targetId.startsWith("iaudio") || targetId.startsWith("cowon") -> "Cowon"
            targetId.startsWith("gigabeat") -> "Toshiba"
            targetId.startsWith("sansa") -> "SanDisk"
            targetId.startsWith("fiio") -> "FiiO"
            targetId.startsWith("xduoo") -> "xDuoo"
            targetId.startsWith("erosq") || targetId.startsWith("aigoerosq") -> "AIGO"
            targetId.startsWith("shanling") -> "Shanling"
            targetId.startsWith("sonynw") -> "Sony"
            else -> "Rockbox"
        }

        /** Reads pszSerialNumber from iPod_Control/Device/SysInfo. null when absent/unparseable. */
        fun readSerial(mountDir: File): String? {
            // Any read failure, such as a missing file, yields null rather than throwing.
            val file = runCatching { File(mountDir, "iPod_Control/Device/SysInfo").readText() }
                .getOrNull() ?: return null
            // Only the first serial line counts, and a blank value after trimming becomes null.
            val line = file.lines().firstOrNull { it.startsWith("pszSerialNumber:") } ?: return null
            return line.removePrefix("pszSerialNumber:").trim().ifEmpty { null }
        }

        /** Parses the raw "Target:"/"Version:" lines + the resolution table (no file IO). */
        fun parseInfo(info: String, serial: String?): RockboxDeviceIdentity {
            // If no "Target:" line exists, target stays empty, the model becomes "Rockbox device"
            // and the vendor becomes "Rockbox".
            var target = ""
            var version: String? = null
            for (line in info.lines()) {
                // Trimming lets indented lines still match their prefixes.
                val trimmed = line.trim()
                when {
                    // A later "Target:" line replaces an earlier one, even with an empty value.
                    trimmed.startsWith("Target:") -> target = trimmed.removePrefix("Target:").trim()
                    // An empty version keeps the one read before.
                    trimmed.startsWith("Version:") -> trimmed.removePrefix("Version:").trim().ifEmpty { null }?.let { version = it }
                }
            }
            // An unknown or empty target finds no spec, so width and height are zero.
            val spec = specs[target]
            return RockboxDeviceIdentity(
                targetID = target,
                modelName = spec?.name ?: target.ifEmpty { "Rockbox device" },
                manufacturer = vendorFor(target),
                width = spec?.w ?: 0,
                height = spec?.h ?: 0,
                serial = serial,
                firmwareVersion = version,
            )
        }

        /**
         * The identity of [device], or null when .rockbox/rockbox-info.txt is absent or
         * unreadable.
         */
        fun identify(device: RockboxDevice): RockboxDeviceIdentity? {
            // Without this file there is no identity, and the serial is never read.
            val info = runCatching { File(device.rockboxDir, "rockbox-info.txt").readText() }.getOrNull()
                ?: return null
            return parseInfo(info, serial = readSerial(device.mountDir))
        }

        private data class Spec(val name: String, val w: Int, val h: Int)
    }
}

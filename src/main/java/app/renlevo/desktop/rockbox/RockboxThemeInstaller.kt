/*
 * Installs the theme bundled as the classpath resource "/RockboxTheme.zip" onto a Rockbox device
 * by copying every entry under "dotrockbox/" into the device's rockbox directory. The installer
 * reads the zip twice. The first pass only counts files, so that progress fractions have a total.
 * The second pass extracts the files and reports progress after each one. The status helper
 * explains why the theme cannot apply.
 */
package app.renlevo.desktop.rockbox

import java.io.File
import java.util.zip.ZipInputStream
import kotlin.io.copyTo

object RockboxThemeInstaller {

    fun hasBundledTheme(): Boolean =
        RockboxThemeInstaller::class.java.getResource("/RockboxTheme.zip") != null

    /**
     * Returns null when nothing blocks the install. Only a known positive width with a screen
     * other than 320x240 gives the coming-soon message, so a null identity or width 0 passes.
     */
    fun getThemeStatusMessage(identity: RockboxDeviceIdentity?): String? = when {
        !hasBundledTheme() -> "Theme resources are not bundled in this build."
        identity != null && identity.width > 0 &&
            (identity.width != 320 || identity.height != 240) ->
            "The RenleVo theme for ${identity.targetID} (${identity.resolution}) is coming soon. Your player is fully detected and everything else works, the matching skin is on the way."
        else -> null
    }

    fun installTheme(
        device: RockboxDevice,
        onProgress: (progress: Float, current: String) -> Unit,
    ): Boolean {
        // Counts the files only, not directories. A missing resource returns false before anything
        // is written.
        val totalFiles = RockboxThemeInstaller::class.java
            .getResourceAsStream("/RockboxTheme.zip")
            ?.use { stream ->
                ZipInputStream(stream).use { zip ->
                    var count = 0
                    var entry = zip.nextEntry
                    while (entry != null) {
                        if (!entry.isDirectory && entry.name.startsWith("dotrockbox/")) count++
                        entry = zip.nextEntry
                    }
                    count
                }
            } ?: return false

        // An empty archive is treated as a failure, which also keeps the progress division from
        // having a zero total.
        if (totalFiles == 0) return false

        var processed = 0
        var success = true

        RockboxThemeInstaller::class.java
            .getResourceAsStream("/RockboxTheme.zip")
            ?.use { stream ->
                ZipInputStream(stream).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        val entryName = entry.name
                        if (entryName.startsWith("dotrockbox/")) {
                            val relativePath = entryName.removePrefix("dotrockbox/")
                            // The bare "dotrockbox/" entry gives an empty path and is skipped.
                            if (relativePath.isNotEmpty()) {
                                val target = File(device.rockboxDir, relativePath)
                                if (entry.isDirectory) {
                                    target.mkdirs()
                                } else {
                                    // A failed file marks the run unsuccessful, but extraction
                                    // carries on with the next entry.
                                    val result = runCatching {
                                        target.parentFile?.mkdirs()
                                        if (target.exists()) target.delete()
                                        // Each entry's bytes are streamed straight from the zip
                                        // stream into the target file.
                                        target.outputStream().use { out ->
                                            zip.copyTo(out)
                                        }
                                    }
                                    if (result.isFailure) success = false
                                    // The count advances even on failure, so progress still
                                    // reaches 1. For example, the third of four files reports
                                    // 0.75.
                                    processed++
                                    onProgress(
                                        processed.toFloat() / totalFiles,
                                        target.name,
                                    )
                                }
                            }
                        }
                        entry = zip.nextEntry
                    }
                }
            } ?: return false

        // A final callback with an empty name signals that extraction has ended.
        onProgress(1f, "")
        return success
    }
}

package app.renlevo.desktop.rockbox

import java.io.File

/** One audio file on the device, with its path parts and its path on the device. */
data class RockboxDeviceAudioFile(
    val file: File,
    val parts: List<String>,
    val devicePath: String,
)

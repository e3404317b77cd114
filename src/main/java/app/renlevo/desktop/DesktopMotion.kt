/*
 * Reports whether the desktop asks for reduced motion. On Windows it reads the client-area
 * animation setting through user32, and on Linux it runs gsettings for GNOME's enable-animations
 * key. On other systems, or on any exception, it answers false.
 */
package app.renlevo.desktop

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.util.concurrent.TimeUnit

internal object DesktopMotion {
    fun areAnimationsDisabled(): Boolean = runCatching {
        val osName = System.getProperty("os.name").orEmpty().lowercase()
        when {
            osName.contains("win") -> isWindowsAnimationDisabled()
            osName.contains("linux") -> {
                val process = ProcessBuilder(
                    "gsettings",
                    "get",
                    "org.gnome.desktop.interface",
                    "enable-animations",
                ).redirectErrorStream(true).start()
                // If gsettings runs past two seconds, the process is destroyed and animations
                // count as enabled.
                if (!process.waitFor(2, TimeUnit.SECONDS)) {
                    process.destroy()
                    false
                } else {
                    // Since stderr is merged into the output, an error message is not "false" and
                    // yields false, as does "true" or empty output.
                    process.inputStream.bufferedReader().readText().trim().equals("false", ignoreCase = true)
                }
            }
            else -> false
        }
    }.getOrDefault(false)

    private fun isWindowsAnimationDisabled(): Boolean = runCatching {
        val user32 = Native.load("user32", User32Animation::class.java)
        // Four bytes receive the value that SystemParametersInfoW writes through pvParam.
        val enabled = Memory(4)
        // A zero value means client-area animations are turned off.
        if (!user32.SystemParametersInfoW(SPI_GETCLIENTAREAANIMATION, 0, enabled, 0)) false else enabled.getInt(0) == 0
    }.getOrDefault(false)

    private interface User32Animation : Library {
        fun SystemParametersInfoW(uiAction: Int, uiParam: Int, pvParam: Pointer, fWinIni: Int): Boolean
    }

    private const val SPI_GETCLIENTAREAANIMATION = 0x1042
}

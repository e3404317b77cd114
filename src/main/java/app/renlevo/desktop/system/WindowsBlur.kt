/*
 * Switches an acrylic blur behind a window on or off on Windows. apply fills an AccentPolicy
 * struct and writes it to native memory, then points a WinCompAttrData at it with its byte size.
 * That is passed to SetWindowCompositionAttribute for the window's native handle. A missing
 * user32, a missing handle or a failing call all end quietly.
 */
package app.renlevo.desktop.system

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.win32.StdCallLibrary
import java.awt.Window

/**
 * Win32 SetWindowCompositionAttribute to toggle Acrylic behind a window on Windows.
 * Other OSes are no-ops.
 */
object WindowsBlur {
    private val isWindows: Boolean = System.getProperty("os.name").orEmpty().contains("windows", ignoreCase = true)
    /**
     * Loaded on first use; it stays null off Windows or if loading throws, which turns every apply
     * into a no-op.
     */
    private val user32: User32? by lazy { if (!isWindows) null else runCatching { Native.load("user32", User32::class.java) }.getOrNull() }

    // Composition attribute id for the accent policy.
    private const val WCA_ACCENT_POLICY = 19
    private const val ACCENT_DISABLED = 0
    private const val ACCENT_ENABLE_ACRYLICBLURBEHIND = 4
    private const val DRAW_ALL_BORDERS = 32

    fun enable(window: Window) = apply(window, ACCENT_ENABLE_ACRYLICBLURBEHIND)
    /**
     * Disabling leaves the flags and tint at zero.
     */
    fun disable(window: Window) = apply(window, ACCENT_DISABLED)

    private fun apply(window: Window, state: Int) {
        val u32 = user32 ?: return
        val hwnd = runCatching { Native.getWindowPointer(window) }.getOrNull() ?: return
        val policy = AccentPolicy().apply {
            accentState = state
            if (state == ACCENT_ENABLE_ACRYLICBLURBEHIND) {
                accentFlags = DRAW_ALL_BORDERS
                // ARGB: nearly transparent black tint.
                gradientColor = 0x01000000
            }
        }
        // The data struct carries only a raw pointer to this memory, so the fields must be written
        // out before the call.
        policy.write()
        val data = WinCompAttrData().apply {
            attribute = WCA_ACCENT_POLICY
            this.data = policy.pointer
            sizeOfData = policy.size()
        }
        data.write()
        runCatching { u32.SetWindowCompositionAttribute(hwnd, data) }
    }

    private interface User32 : StdCallLibrary {
        fun SetWindowCompositionAttribute(hwnd: Pointer, data: WinCompAttrData): Boolean
    }

    /**
     * FieldOrder fixes the native layout, so it must match the struct the system call expects.
     */
    @Structure.FieldOrder("attribute", "data", "sizeOfData")
    class WinCompAttrData : Structure() {
        @JvmField var attribute: Int = 0
        @JvmField var data: Pointer? = null
        @JvmField var sizeOfData: Int = 0
    }

    @Structure.FieldOrder("accentState", "accentFlags", "gradientColor", "animationId")
    class AccentPolicy : Structure() {
        @JvmField var accentState: Int = 0
        @JvmField var accentFlags: Int = 0
        @JvmField var gradientColor: Int = 0
        @JvmField var animationId: Int = 0
    }
}

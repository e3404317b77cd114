package app.renlevo.desktop.system

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.awt.Window

/**
 * Requests backdrop blur behind a window on X11 by setting the
 * `_KDE_NET_WM_BLUR_BEHIND_REGION` property (format 32) on its X window id.
 *
 * Everything here is best-effort and silently no-ops on failure.
 */
object X11Blur {

    /**
     * Null when libX11 cannot be loaded, which turns every call below into a no-op.
     */
    private val lib: X11? by lazy {
        runCatching { Native.load("X11", X11::class.java) }.getOrNull()
    }

    private const val PROP = "_KDE_NET_WM_BLUR_BEHIND_REGION"
    private const val XA_CARDINAL = 6L
    private const val PROP_MODE_REPLACE = 0

    /** True unless WAYLAND_DISPLAY is set without an X11 DISPLAY. */
    fun isX11(): Boolean =
        System.getenv("WAYLAND_DISPLAY").isNullOrBlank()
            .let { it || !System.getenv("DISPLAY").isNullOrBlank() }

    /** Mark [window]'s whole surface as a blur-behind region. */
    fun enable(window: Window) {
        val x = lib ?: return
        // Throws for a window without a native peer; a zero id also means there is no X window
        // yet.
        val wid = runCatching { Native.getWindowID(window) }.getOrNull() ?: return
        if (wid == 0L) return
        // A private display connection, separate from the one AWT uses.
        val dpy = x.XOpenDisplay(null) ?: return
        runCatching {
            // No data and zero elements set an empty region, which is how the whole surface is
            // requested.
            x.XChangeProperty(
                dpy, wid, x.XInternAtom(dpy, PROP, false),
                XA_CARDINAL, 32, PROP_MODE_REPLACE, null, 0,
            )
            x.XFlush(dpy)
        }
        // Outside runCatching, so an opened connection is closed even when the property calls
        // fail.
        x.XCloseDisplay(dpy)
    }

    /** Remove the blur request. */
    fun disable(window: Window) {
        val x = lib ?: return
        val wid = runCatching { Native.getWindowID(window) }.getOrNull() ?: return
        if (wid == 0L) return
        val dpy = x.XOpenDisplay(null) ?: return
        runCatching {
            x.XDeleteProperty(dpy, wid, x.XInternAtom(dpy, PROP, false))
            x.XFlush(dpy)
        }
        x.XCloseDisplay(dpy)
    }

    private interface X11 : Library {
        fun XOpenDisplay(name: String?): Pointer?
        fun XCloseDisplay(display: Pointer): Int
        fun XInternAtom(display: Pointer, name: String, onlyIfExists: Boolean): Long
        fun XChangeProperty(
            display: Pointer, window: Long, property: Long, type: Long,
            format: Int, mode: Int, data: Pointer?, nelements: Int,
        ): Int
        fun XDeleteProperty(display: Pointer, window: Long, property: Long): Int
        fun XFlush(display: Pointer): Int
    }
}

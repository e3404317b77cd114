/*
 * Starts a window-manager-driven move of an AWT window on X11 by sending a `_NET_WM_MOVERESIZE`
 * client message to the root window. It binds helpers from the JDK's own libawt_xawt.so so that it
 * can reuse the X display connection AWT already holds, and it loads libX11 through JNA under two
 * separate interfaces. beginMove checks its prerequisites, takes the AWT lock, reads the cursor's
 * root coordinates, and then hands off to sendMove, which builds and flushes the event. isUsable
 * performs most of the same prerequisite checks without touching the display.
 */
package app.renlevo.desktop.system

import com.sun.jna.JNIEnv
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.NativeLong
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.NativeLongByReference
import java.awt.Window
import java.io.File

/**
 * Starts a native interactive (WM-driven) window move on X11 via the EWMH
 * `_NET_WM_MOVERESIZE` client message, grabbed at the live cursor position.
 */
object X11WindowMove {
    private const val CLIENT_MESSAGE = 33
    private const val FORMAT_32 = 32
    private const val NET_WM_MOVERESIZE_MOVE = 8L
    private const val BUTTON_LEFT = 1L
    private const val SOURCE_NORMAL = 1L
    /**
     * These are the Xlib SubstructureRedirectMask (bit 20) and SubstructureNotifyMask (bit 19)
     * event masks.
     */
    private const val SUBSTRUCTURE_REDIRECT = 1L shl 20
    private const val SUBSTRUCTURE_NOTIFY = 1L shl 19

    /**
     * The functions are direct-mapped onto libawt_xawt.so. The getDisplay name is the JNI symbol
     * itself, so it can be called here without going through a Java class.
     */
    private object AwtXawt {
        @Suppress("FunctionName")
        @JvmStatic
        external fun Java_sun_awt_X11GraphicsDevice_getDisplay(env: JNIEnv, thiz: Pointer?): Long

        @JvmStatic
        external fun awt_Lock(env: JNIEnv)

        @JvmStatic
        external fun awt_Unlock(env: JNIEnv)
    }

    private val lib: X11? by lazy {
        runCatching { Native.load("X11", X11::class.java) }.getOrNull()
    }

    private val pointerLib: X11Pointer? by lazy {
        runCatching { Native.load("X11", X11Pointer::class.java) }.getOrNull()
    }

    /**
     * Registration runs at most once. This is false if the library file is missing or registration
     * throws, and in that case awtDisplay returns null and beginMove returns false.
     */
    private val awtBound: Boolean by lazy {
        runCatching {
            val libawt = File(System.getProperty("java.home"), "lib/libawt_xawt.so")
            if (!libawt.isFile) return@runCatching false
            Native.register(AwtXawt::class.java, NativeLibrary.getInstance(libawt.absolutePath))
            true
        }.getOrDefault(false)
    }

    /**
     * Returns AWT's already-open Display pointer. A zero handle becomes null, so callers never
     * receive a null-address Pointer.
     */
    private fun awtDisplay(): Pointer? {
        if (!awtBound) return null
        val d = runCatching {
            @Suppress("DEPRECATION")
            AwtXawt.Java_sun_awt_X11GraphicsDevice_getDisplay(JNIEnv.CURRENT, null)
        }.getOrNull() ?: return null
        return if (d == 0L) null else Pointer(d)
    }

    /**
     * For example, if both WAYLAND_DISPLAY and DISPLAY are set, as under XWayland, the result is
     * true. If only WAYLAND_DISPLAY is set, the result is false.
     */
    fun isX11(): Boolean = System.getenv("WAYLAND_DISPLAY").isNullOrBlank()
        .let { it || !System.getenv("DISPLAY").isNullOrBlank() }

    /**
     * This is true only when libX11 loaded, AWT's display is reachable, and the window has a
     * non-null, non-zero X id.
     */
    fun isUsable(window: Window): Boolean =
        isX11() && lib != null && awtDisplay() != null &&
            !runCatching { Native.getWindowID(window) }.getOrNull().let { it == null || it == 0L }

    /** The `_NET_WM_MOVERESIZE` data: root x, root y, move action, left button, normal source. */
    fun moveResizeData(xRoot: Int, yRoot: Int): LongArray = longArrayOf(
        xRoot.toLong(), yRoot.toLong(), NET_WM_MOVERESIZE_MOVE, BUTTON_LEFT, SOURCE_NORMAL,
    )

    /**
     * Ask the WM to begin moving [window], grabbed at the live cursor.
     * Returns false if the X11/JNA path is unavailable.
     */
    fun beginMove(window: Window): Boolean {
        val l = lib ?: return false
        val p = pointerLib ?: return false
        val xid = runCatching { Native.getWindowID(window) }.getOrNull() ?: return false
        if (xid == 0L) return false
        val dpy = awtDisplay() ?: return false
        // Holding the AWT lock serializes these Xlib calls with AWT's own use of the same display
        // connection. The finally block releases the lock on every path past this point.
        AwtXawt.awt_Lock(JNIEnv.CURRENT)
        return try {
            val rx = IntByReference()
            val ry = IntByReference()
            // XQueryPointer returns zero when the pointer is not on the root window's screen. In
            // that case no move is sent.
            val queried = p.XQueryPointer(
                dpy, p.XDefaultRootWindow(dpy),
                NativeLongByReference(), NativeLongByReference(),
                rx, ry, IntByReference(), IntByReference(), IntByReference(),
            )
            queried != 0 && sendMove(l, dpy, xid, rx.value, ry.value)
        } catch (e: Throwable) {
            false
        } finally {
            AwtXawt.awt_Unlock(JNIEnv.CURRENT)
        }
    }

    /**
     * Returns false for a null display or an unknown atom. Otherwise it returns true whatever
     * XSendEvent reports.
     */
    internal fun sendMove(x11: X11, awtDisplay: Pointer?, xid: Long, xRoot: Int, yRoot: Int): Boolean {
        val dpy = awtDisplay ?: return false
        val root = x11.XDefaultRootWindow(dpy)
        val atom = x11.XInternAtom(dpy, "_NET_WM_MOVERESIZE", false)
        if (atom.toLong() == 0L) return false
        // Release any active pointer grab so the WM can grab the pointer for the move.
        x11.XUngrabPointer(dpy, NativeLong(0))
        // The fields follow Xlib's XClientMessageEvent layout. For example, a cursor at (640, 360)
        // gives data [640, 360, 8, 1, 1].
        val ev = XEvent().apply {
            type = CLIENT_MESSAGE
            send_event = 1
            display = dpy
            window = NativeLong(xid)
            message_type = atom
            format = FORMAT_32
            val d = moveResizeData(xRoot, yRoot)
            data = Array(d.size) { NativeLong(d[it]) }
        }
        // Per EWMH, client messages sent to the root window with these masks and propagate 0 reach
        // the window manager.
        x11.XSendEvent(dpy, root, 0, NativeLong(SUBSTRUCTURE_REDIRECT or SUBSTRUCTURE_NOTIFY), ev)
        x11.XFlush(dpy)
        return true
    }

    interface X11 : Library {
        fun XOpenDisplay(name: String?): Pointer?
        fun XCloseDisplay(display: Pointer?): Int
        fun XInternAtom(display: Pointer?, name: String, onlyIfExists: Boolean): NativeLong
        fun XDefaultRootWindow(display: Pointer?): NativeLong
        fun XUngrabPointer(display: Pointer?, time: NativeLong): Int
        fun XSendEvent(
            display: Pointer?, window: NativeLong, propagate: Int,
            eventMask: NativeLong, event: XEvent,
        ): Int
        fun XFlush(display: Pointer?): Int
    }

    private interface X11Pointer : Library {
        fun XDefaultRootWindow(display: Pointer?): NativeLong
        fun XQueryPointer(
            display: Pointer?, window: NativeLong,
            rootReturn: NativeLongByReference, childReturn: NativeLongByReference,
            rootX: IntByReference, rootY: IntByReference,
            winX: IntByReference, winY: IntByReference, mask: IntByReference,
        ): Int
    }

    /**
     * The field order must match the native struct layout. pad extends the structure past the
     * client-message fields so that Xlib's reads of a whole XEvent stay inside this memory.
     */
    class XEvent : Structure() {
        @JvmField var type: Int = 0
        @JvmField var serial: NativeLong = NativeLong(0)
        @JvmField var send_event: Int = 0
        @JvmField var display: Pointer? = null
        @JvmField var window: NativeLong = NativeLong(0)
        @JvmField var message_type: NativeLong = NativeLong(0)
        @JvmField var format: Int = 0
        /**
         * JNA fixes array sizes when the structure is allocated. Five entries match the length
         * returned by moveResizeData.
         */
        @JvmField var data: Array<NativeLong> = Array(5) { NativeLong(0) }
        @JvmField var pad: ByteArray = ByteArray(PAD_BYTES)
        override fun getFieldOrder() =
            listOf("type", "serial", "send_event", "display", "window", "message_type", "format", "data", "pad")

        private companion object {
            const val PAD_BYTES = 96
        }
    }
}

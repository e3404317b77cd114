package app.renlevo.desktop.system

import com.sun.jna.Library

/** `close(2)` from the system C library, via JNA. */
internal interface LibC : Library {
    /**
     * Returns 0 on success and -1 on failure, as close(2) does.
     */
    fun close(fd: Int): Int
}

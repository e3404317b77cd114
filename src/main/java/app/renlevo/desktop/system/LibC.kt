package app.renlevo.desktop.system

import com.sun.jna.Library

/** `close(2)` and `dup(2)` from the system C library, via JNA. */
internal interface LibC : Library {
    /**
     * Returns 0 on success and -1 on failure, as close(2) does.
     */
    fun close(fd: Int): Int

    /** A second descriptor for what [fd] holds, or -1, as dup(2) returns. */
    fun dup(fd: Int): Int
}

/*
 * JNA callback that carries the opaque pointer and a timestamp; LibVlc uses it for the pause,
 * resume and flush slots.
 */
package app.renlevo.desktop.player.libvlc

import com.sun.jna.Callback
import com.sun.jna.Pointer

fun interface AmemTimeCallback : Callback {
    fun invoke(data: Pointer?, pts: Long)
}

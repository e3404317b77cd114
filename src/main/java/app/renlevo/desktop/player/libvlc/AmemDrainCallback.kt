/*
 * JNA callback type for native audio code that passes only the opaque data pointer.
 */
package app.renlevo.desktop.player.libvlc

import com.sun.jna.Callback
import com.sun.jna.Pointer

fun interface AmemDrainCallback : Callback {
    fun invoke(data: Pointer?)
}

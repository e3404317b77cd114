/*
 * JNA callback that receives the opaque data pointer, a sample buffer pointer, a sample count and
 * a timestamp.
 */
package app.renlevo.desktop.player.libvlc

import com.sun.jna.Callback
import com.sun.jna.Pointer

fun interface AmemPlayCallback : Callback {
    fun invoke(data: Pointer?, samples: Pointer?, count: Int, pts: Long)
}

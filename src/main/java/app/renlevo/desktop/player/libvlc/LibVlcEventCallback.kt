/*
 * JNA callback that libVLC event managers invoke with the native event struct and the attached
 * user data.
 */
package app.renlevo.desktop.player.libvlc

import com.sun.jna.Callback
import com.sun.jna.Pointer

fun interface LibVlcEventCallback : Callback {
    fun callback(event: Pointer, userData: Pointer?)
}

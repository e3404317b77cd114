package app.renlevo.desktop.cast

import app.renlevo.android.api.cast.CastDevice

/** Reads the formats a renderer says it can play: its ConnectionManager's sink protocols. */
class ProtocolInfoReader(private val control: UpnpControlClient = UpnpControlClient()) {
    /** Empty when the renderer does not say. */
    fun read(device: CastDevice): Set<String> = control.getProtocolInfo(device)
}

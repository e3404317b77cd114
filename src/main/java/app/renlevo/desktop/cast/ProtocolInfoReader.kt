package app.renlevo.desktop.cast

import app.renlevo.android.api.cast.CastDevice

/** The MIME types a renderer says it plays (ConnectionManager's GetProtocolInfo sink list); empty when it does not say. */
class ProtocolInfoReader(private val client: UpnpControlClient = UpnpControlClient()) {
    fun read(device: CastDevice): Set<String> = client.getProtocolInfo(device)
}

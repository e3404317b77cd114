package app.renlevo.android.api.link

import app.renlevo.android.model.connect.GuestMessage

/**
 * Builds the step that receives the next frame from [source] and decodes it into a [GuestMessage]. The step
 * suspends until a frame arrives.
 */
internal fun decodeNextFrame(source: Connection): suspend () -> GuestMessage = {
    GuestMessage.decode(source.receive())
}

/*
 * Builds SpeakerRef values from discovered CastDevice or stored SavedSpeaker entries, mapping name
 * to publishedName, and filters saved speakers against the discovered devices.
 */
package app.renlevo.android.api.cast

/**
 * Reference to a speaker by UDN, published name and description URL.
 */
data class SpeakerRef(
    val udn: String,
    val publishedName: String,
    val descriptionUrl: String,
) {
    companion object {
        fun fromCastDevice(device: CastDevice) =
            SpeakerRef(udn = device.udn, publishedName = device.name, descriptionUrl = device.descriptionUrl)

        fun fromSavedSpeaker(speaker: SavedSpeaker) =
            SpeakerRef(udn = speaker.udn, publishedName = speaker.name, descriptionUrl = speaker.descriptionUrl)

        /**
         * Keeps saved speakers whose UDN matches no listed device; for example, saved A and B with
         * device B gives [A].
         */
        fun excludeDevices(saved: List<SavedSpeaker>, devices: List<CastDevice>): List<SavedSpeaker> {
            val connectedUdns = devices.mapTo(HashSet()) { it.udn }
            return saved.filter { it.udn !in connectedUdns }
        }
    }
}

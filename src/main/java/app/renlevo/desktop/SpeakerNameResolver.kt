package app.renlevo.desktop

import app.renlevo.android.api.cast.CastDevice
import app.renlevo.android.api.cast.SavedSpeaker
import app.renlevo.android.api.cast.SpeakerListUtils

class SpeakerNameResolver {
    /** @return the resolved speaker name, or null if there is no speaker. */
    suspend fun resolveSpeakerName(
        speaker: CastDevice?,
        speakers: List<SavedSpeaker>,
    ): String? {
        // No device gives null, not an empty label.
        if (speaker == null) return null
        // The device's udn and name are matched against the saved speakers.
        return SpeakerListUtils.labelFor(
            speaker.udn, speaker.name, speakers,
        )
    }
}

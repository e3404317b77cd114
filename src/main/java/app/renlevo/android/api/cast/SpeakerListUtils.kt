/*
 * Helpers over saved speakers: nonBlankOrNull trims its input and returns null when nothing is
 * left, labelFor prefers a saved nickname, and renameSpeaker replaces the nickname on entries with
 * the given UDN.
 */
package app.renlevo.android.api.cast

internal object SpeakerListUtils {
    fun nonBlankOrNull(s: String) = s.trim().ifEmpty { null }

    fun labelFor(udn: String, name: String, saved: List<SavedSpeaker>): String {
        val saved = saved.find { it.udn == udn }
        return saved?.nickname ?: name
    }

    fun renameSpeaker(
        nickname: String?,
        udn: String,
        saved: List<SavedSpeaker>,
    ): List<SavedSpeaker> = saved.map { if (it.udn == udn) it.copy(nickname = nickname) else it }
}

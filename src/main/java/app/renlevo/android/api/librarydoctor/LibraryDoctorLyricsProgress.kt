/*
 * Progress of a lyrics run: the current phase, with done counted against total.
 */
package app.renlevo.android.api.librarydoctor

data class LibraryDoctorLyricsProgress(
    val phase: LyricsPhase,
    val done: Int,
    val total: Int,
) {
    enum class LyricsPhase {
        READING_SONGS,
        CHECKING_SONGS,
        ASKING_SERVER,
        ASKING_LRCLIB,
    }
}

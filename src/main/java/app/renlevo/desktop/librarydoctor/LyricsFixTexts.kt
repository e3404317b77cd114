package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.librarydoctor.LibraryFixResult
import app.renlevo.android.api.librarydoctor.LyricsMatch
import app.renlevo.android.api.librarydoctor.VerificationResult
import app.renlevo.android.model.librarydoctor.DoctorMessages
import app.renlevo.android.model.librarydoctor.LyricsMatcher

/**
 * Тексты Library Doctor, которые видит пользователь.
 */
internal object LyricsFixTexts {

    /**
     * Пояснение под исходом ручной правки про флаг. Пустая строка
     * значит, что пояснение не нужно: правка пошла.
     */
    fun describeFlagState(result: LibraryFixResult): String = when (result) {
        is LibraryFixResult.Ready -> ""
        is LibraryFixResult.NotFound -> "${DoctorMessages.lyricsLookupText(result.reason)} The flag stays."
        // FileNotFound, SameAsNow and FileUnreadable are matched by equality rather than `is`, so
        // each is a single instance. With no else branch, a new result type will not compile until
        // it gets a message here.
        LibraryFixResult.FileNotFound ->
            "The song's file was not found in your music folder. The flag stays."
        LibraryFixResult.SameAsNow ->
            "lrclib.net has the same lyrics this song shows now, so there is nothing better to write. Fix the lyrics by hand, or remove the flag."
        is LibraryFixResult.BlockedBy ->
            "${result.fileName} is next to the song, and your server " +
                "reads it before an .lrc file, so a new .lrc file would not show. " +
                "Fix or remove that file instead. The flag stays."
        is LibraryFixResult.DifferentCase -> {
            // The expected name is derived from the name that was found, so the user sees both
            // names side by side.
            val wanted = LyricsMatcher.toLrcFileName(result.fileName)
            "The lyrics file next to the song is named ${result.fileName}, but your " +
                "server looks for $wanted, so nothing was written. " +
                "Rename the file first. The flag stays."
        }
        LibraryFixResult.FileUnreadable ->
            "The .lrc file next to the song could not be read, so it was not replaced. The flag stays."
    }

    /**
     * Пояснение под исходом проверки прогона. Пустая строка значит, что
     * сервер отдаёт наш файл, говорить не о чем.
     */
    fun describeFixStatus(status: VerificationResult): String = when (status) {
        // Only FIXED gives no explanation. Every other outcome tells the user the flag stays.
        VerificationResult.FIXED -> ""
        VerificationResult.OTHER_LYRICS_SERVED ->
            "The .lrc file was written, but your server still shows other lyrics " +
                "for this song. Usually the lyrics inside the audio file come before " +
                ".lrc in its LyricsPriority setting. The flag stays."
        // Unlike OTHER_LYRICS_SERVED, the server shows no lyrics for the song at all.
        VerificationResult.NOT_SERVED ->
            "The .lrc file was written, but your server does not show it yet. " +
                "Check that its LyricsPriority setting includes .lrc. The flag stays."
    }

    /** Итог по одной исправленной песне. */
    fun fixedMessage(songTitle: String): String =
        "Fixed: your server shows the new lyrics for $songTitle. Its flag is removed."

    /**
     * Пошаговые следствия записи для предпросмотра: что изменится в
     * папке музыки и как отнесётся к этому сервер.
     */
    fun writeSteps(match: LyricsMatch): List<String> {
        // The first step is always added, so the preview always has one or two steps.
        val steps = mutableListOf(
            if (match.replacesExisting())
                "The song's .lrc file is replaced. Write History can put the old file back."
            else
                "The song gets a new .lrc file.",
        )
        // This step appears only when the song currently shows embedded lyrics. Its wording
        // assumes Navidrome's default LyricsPriority.
        if (match.usesEmbedded()) {
            steps += "Your server shows lyrics from inside the audio file now. " +
                "With Navidrome's default LyricsPriority an .lrc file is read " +
                "first, so the new lyrics show. A server set to read embedded " +
                "lyrics first keeps the old ones, and the check after writing " +
                "says so."
        }
        return steps
    }

    /** Подпись с числом флагов. */
    fun flaggedLabel(flaggedEntries: Int): String = "Flagged ($flaggedEntries)"

    /** Число песен, у которых флагом отмечен текст. */
    fun flaggedSongsLabel(flaggedSongs: Int): String = "Songs whose lyrics you flagged: $flaggedSongs"

    /** Сколько файлов с текстом будет записано. */
    fun lyricsFilesLabel(fixes: Int): String = "Lyrics files to write: $fixes."
}

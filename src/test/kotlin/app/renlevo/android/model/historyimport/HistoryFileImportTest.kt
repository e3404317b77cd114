/*
 * Runs a watch-history JSON file through importFilesIntoSession and HistoryImportSession.run. It
 * then checks which entries become plays, in what order, and how the rest are counted.
 */
package app.renlevo.android.model.historyimport

import app.renlevo.desktop.scenes.importFilesIntoSession
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.test.runTest

class HistoryFileImportTest {
    @Test
    fun watchHistoryFileBecomesPlaysInTimeOrder() = runTest {
        val dir = kotlin.io.path.createTempDirectory("history").toFile()
        val file = File(dir, "watch-history.json")
        file.writeText(
            """[
 {"header":"YouTube Music","title":"Watched Song B","titleUrl":"https://x/b","subtitles":[{"name":"Band - Topic"}],"time":"2024-05-02T10:00:00.000Z"},
 {"header":"YouTube","title":"Watched Clip","titleUrl":"https://x/c","subtitles":[{"name":"Someone"}],"time":"2024-05-01T09:00:00.000Z"},
 {"header":"YouTube Music","title":"Watched Song A","titleUrl":"https://x/a","subtitles":[{"name":"Band - Topic"}],"time":"2024-05-01T10:00:00.000Z"},
 {"header":"YouTube Music","title":"Watched No Link","subtitles":[{"name":"Band"}],"time":"2024-05-01T11:00:00.000Z"}
]""",
        )
        val bundle = HistoryImportSession().run(importFilesIntoSession(listOf(file)))
        // The temp directory is deleted before the checks, so the bundle no longer needs the file
        // once run returns.
        dir.deleteRecursively()
        // The file lists B before A, so plays are ordered by time. Titles lose their Watched
        // prefix, and the artist loses its - Topic suffix.
        assertEquals(listOf("Song A", "Song B"), bundle.plays.map { it.track.title })
        assertEquals("Band", bundle.plays.first().track.artist)
        assertEquals(1, bundle.skippedPlainYouTube)
        assertEquals(1, bundle.skippedNotMusic)
    }
}

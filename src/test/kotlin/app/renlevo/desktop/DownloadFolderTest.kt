/*
 * Moves downloaded files to a chosen folder and back through FolderMoveController, with user.home
 * pointed at a fresh temporary directory so the default folder belongs to this run. It downloads
 * one known song from the live server and records its default parent folder. It then waits on the
 * move state flow for each move to end and checks where localFile now finds the song.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.data.FolderMoveController
import app.renlevo.desktop.player.heldForTheRun
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Settings, Downloads, Download folder: the downloads move to a chosen folder, are found there, and move back. */
class DownloadFolderTest {
    @Test
    fun theDownloadsMoveToAChosenFolderAndBack() = runBlocking<Unit> {
        // Set before the controller is built, so paths it derives from user.home fall inside the
        // temporary folder.
        System.setProperty("user.home", createTempDirectory("folder-home").toString())
        val app = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        assertTrue(app.switchSession(ServerConfig(baseUrl = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533", username = "demo", password = "demo")))
        val song = app.api!!.search("Undertow", artistCount = 0, albumCount = 0, songCount = 5).tracks.first { it.title == "Undertow" }
        // Exactly one track must be reported downloaded before there is anything to move.
        assertEquals(1, app.downloads.downloadTracks(listOf(song)))
        val before = app.downloads.localFile(song.id)!!.parent

        val chosen = createTempDirectory("chosen-downloads")
        app.folderMove.startMove(FolderMoveController.MoveTarget.Chosen(chosen))
        // Skips Idle and Moving and takes whichever end state comes first, which the next line
        // compares with the expected Finished.
        val moved = withTimeout(20_000) { app.folderMove.state.first { it !is FolderMoveController.MoveState.Moving && it != FolderMoveController.MoveState.Idle } }
        assertEquals(FolderMoveController.MoveState.Finished("Downloads moved: 1"), moved)
        assertEquals(chosen, app.downloads.localFile(song.id)?.parent)

        // Reset before the second move, because the wait below takes the first Finished and would
        // otherwise end on the one left by the first move.
        app.folderMove.reset()
        app.folderMove.startMove(FolderMoveController.MoveTarget.DefaultFolder)
        withTimeout(20_000) { app.folderMove.state.first { it is FolderMoveController.MoveState.Finished } }
        assertEquals(before, app.downloads.localFile(song.id)?.parent)
    }
}

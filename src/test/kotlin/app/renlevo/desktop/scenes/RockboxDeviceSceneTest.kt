/*
 * Scene tests for the Rockbox player pages. Each builds its player as a temporary directory
 * holding a `.rockbox` folder, detects the device from it, and deletes the directory in `finally`.
 * The private helpers read every text node from the scene. `awaitTexts` re-renders until an
 * expected run of labels appears, and `press` and `pressMerged` find a clickable node by its label
 * and invoke its click action directly, with no pointer events. The sync tests talk to
 * `TestMusicServer` through a real `SubsonicApi` and wait on the files the sync writes into the
 * mount.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.renlevo.desktop.RenleVoDesktopTheme
import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.TestMusicServer
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxSender
import app.renlevo.desktop.rockbox.RockboxSyncManager
import app.renlevo.desktop.rockbox.RockboxSyncSelection
import app.renlevo.desktop.rockbox.saveSelection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.text.AnnotatedString

class RockboxDeviceSceneTest {
    /**
     * With merging off, each text keeps its own node, so labels inside a row can be found one by
     * one.
     */
    private fun ImageComposeScene.nodes(): List<SemanticsNode> = semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }

    /**
     * Text pieces are joined with the default ", " separator. A node with no text gives "", which
     * `texts` drops.
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }

    /**
     * Only non-empty texts are kept, so the run that `awaitTexts` matches is not broken up by
     * icons or containers.
     */
    private fun ImageComposeScene.texts(): List<String> = nodes().map { it.text() }.filter { it.isNotEmpty() }

    /** Presses the last button that reads [label] (a dialog's comes after the page's). */
    private fun ImageComposeScene.press(label: String) {
        // Waiting first means a label that is still loading is not missed; `awaitTexts` throws if
        // it never shows.
        awaitTexts(label)
        // The last matching clickable node is taken, so when a confirmation dialog repeats a
        // page's label, the dialog's button wins. `OnClick` is invoked directly, and `!!` fails if
        // the action has no body.
        nodes().last { it.text() == label && it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Presses the last control that reads [label] as a whole (a row and its text are one control). */
    private fun ImageComposeScene.pressMerged(label: String) {
        // Here the merged tree is searched, so a row whose child text reads the label matches at
        // the row node, where the click handler sits.
        awaitTexts(label)
        semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
            .last { it.text() == label && it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!.invoke()
    }

    private fun ImageComposeScene.awaitTexts(vararg expected: String): List<String> {
        var texts = emptyList<String>()
        // Up to 400 frames, 50 ms apart: about 20 s before giving up.
        repeat(400) {
            render()
            texts = texts()
            // `windowed` compares every run of consecutive texts, so the expected labels must sit
            // next to each other in tree order. For example, ["This player", "1 album", "Sync"]
            // matches ("This player", "1 album"). At least one label is needed, because
            // `windowed(0)` throws.
            if (texts.windowed(expected.size).any { it == expected.toList() }) return texts
            Thread.sleep(50)
        }
        // The failure message shows the last texts seen, which is usually enough to tell what the
        // page showed instead.
        throw AssertionError("${expected.toList()} not shown in $texts")
    }

    @Test
    fun theDevicePagesCountsFollowASendWithoutRefresh() {
        val mount = Files.createTempDirectory("RENLEVO_PLAYER").toFile()
        File(mount, ".rockbox").mkdirs()
        val device = RockboxDevice.detect(mount)!!
        // Changing `sending` recomposes the scene with a new sync line; this is the only thing
        // that changes in the page's inputs.
        val sending = mutableStateOf<String?>(null)
        val scene = ImageComposeScene(1000, 800) { RenleVoDesktopTheme { RockboxDeviceScene(device, onEject = {}, syncText = sending.value) } }
        try {
            // The empty player first reads "0" beside "songs".
            scene.awaitTexts("0", "songs")
            File(mount, "Music/Artist/Album").mkdirs()
            // One song file is written under Music while the page stays open; its contents do not
            // matter to the count.
            File(mount, "Music/Artist/Album/01 Song.mp3").writeText("x")
            // The sync text changes but no refresh is requested, so the count can only follow
            // through the page reacting to the new sync text.
            sending.value = "Album: 1 sent, 0 skipped, 0 failed of 1"
            scene.awaitTexts("1", "songs")
        } finally {
            scene.close()
            mount.deleteRecursively()
        }
    }

    @Test
    fun theSyncPanelPreviewsAndCopiesItsScopeAndASecondSyncSendsNothingUnchanged() = runBlocking<Unit> {
        val api = SubsonicApi(ServerConfig(baseUrl = TestMusicServer.url, username = "demo", password = "demo"), OkHttpClient())
        // The search returns up to five songs; the one titled "Spring Tide" supplies the album id.
        // Both `first` and `!!` fail the test if the server lacks it.
        val album = api.search("Spring Tide", artistCount = 0, albumCount = 0, songCount = 5).tracks.first { it.title == "Spring Tide" }.albumId!!
        val mount = Files.createTempDirectory("RENLEVO_PLAYER").toFile()
        File(mount, ".rockbox").mkdirs()
        val device = RockboxDevice.detect(mount)!!
        // The player's saved selection holds only that album before the view opens, so the view
        // reads "1 album".
        device.saveSelection(RockboxSyncSelection(albumIDs = setOf(album)))
        // File copies run on the IO dispatcher. One engine serves both scenes, and cancelling the
        // scope in `finally` stops its work.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val engine = RockboxSyncManager(RockboxSender(scope), scope)
        val scene = ImageComposeScene(1000, 1400) {
            RenleVoDesktopTheme { RockboxSyncView(device, api, engine, TestMusicServer.url, "demo", null, DesktopSettings()) }
        }
        // A second view gets no API and no credentials, to check the signed-out message.
        val signedOut = ImageComposeScene(1000, 400) {
            RenleVoDesktopTheme { RockboxSyncView(device, null, engine, null, null, null, DesktopSettings()) }
        }
        try {
            signedOut.awaitTexts("Sign in to your music server to sync.")
            scene.awaitTexts("This player", "1 album")
            // The first Sync press shows a preview, which for an empty player counts both songs of
            // the album as adds.
            scene.press("Sync")
            scene.awaitTexts("+2 add, ~0 re-encode, -0 remove, 0 unchanged.")
            // This second press takes the last Sync button, the preview's, and starts the copy.
            scene.press("Sync")
            val songs = listOf("01 Spring Tide.mp3", "02 Storm Surge.mp3").map { File(mount, "Music/The Sine Waves/High Tide/$it") }
            // `File.length` is 0 for a missing or still-empty file, so the test waits up to 600 ×
            // 100 ms (about a minute) until both songs have bytes.
            repeat(600) { if (songs.any { it.length() == 0L }) Thread.sleep(100) }
            assertTrue(songs.all { it.length() > 0 })
            scene.press("Sync")
            // Sync again on the filled player: the preview finds both songs already there and
            // unchanged.
            scene.awaitTexts("+0 add, ~0 re-encode, -0 remove, 2 unchanged.")
        } finally {
            scene.close()
            signedOut.close()
            scope.cancel()
            mount.deleteRecursively()
        }
    }

    @Test
    fun theScopePickListShowsSeveralRowsAtOnce() {
        val names = listOf("Ash", "Birch", "Cedar", "Elm")
        // Each name serves as both key and label, and nothing is ticked yet; the four rows must
        // all be in view at 600×600 without scrolling.
        val scene = ImageComposeScene(600, 600) { RenleVoDesktopTheme { RockboxScopePickList(names.map { it to it }, emptySet(), {}) } }
        try {
            scene.render()
            assertTrue(scene.texts().containsAll(names), "shown: ${scene.texts()}")
        } finally {
            scene.close()
        }
    }

    @Test
    fun aTickInTheScopeListIsKeptOnThePlayer() {
        val api = SubsonicApi(ServerConfig(baseUrl = TestMusicServer.url, username = "demo", password = "demo"), OkHttpClient())
        val album = runBlocking { api.search("Spring Tide", artistCount = 0, albumCount = 0, songCount = 5) }.tracks.first { it.title == "Spring Tide" }.albumId!!
        val mount = Files.createTempDirectory("RENLEVO_PLAYER").toFile()
        File(mount, ".rockbox").mkdirs()
        val device = RockboxDevice.detect(mount)!!
        // With the whole library off, the view offers the scope list that the test ticks an album
        // in.
        device.saveSelection(RockboxSyncSelection(entireLibrary = false))
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val scene = ImageComposeScene(1000, 1400) {
            RenleVoDesktopTheme { RockboxSyncView(device, api, RockboxSyncManager(RockboxSender(scope), scope), TestMusicServer.url, "demo", null, DesktopSettings()) }
        }
        try {
            // The Albums row is one merged control, hence `pressMerged`.
            scene.pressMerged("Albums")
            scene.render()
            // The first node with a text-setting action is taken as the filter field and is given
            // "High", narrowing the list so that "High Tide" can be pressed.
            scene.nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("High"))
            scene.pressMerged("High Tide")
            val config = File(mount, ".renlevo/sync-config.json")
            // The tick is saved asynchronously; the config file is re-read every 50 ms for up to 5
            // s until the album id shows up in it.
            repeat(100) { if (album !in config.readText()) Thread.sleep(50) }
            assertTrue(album in config.readText())
        } finally {
            scene.close()
            scope.cancel()
            mount.deleteRecursively()
        }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun anAlbumCellsMenuPlaysItsSongsAndDeletesItsFolderFromThePlayer() {
        val mount = Files.createTempDirectory("RENLEVO_PLAYER").toFile()
        val folder = File(mount, "Music/Artist/Album")
        File(mount, ".rockbox").mkdirs()
        folder.mkdirs()
        File(folder, "01 Song.mp3").writeText("x")
        // `played` receives the ids handed to the completion callback; it stays empty unless Play
        // is pressed.
        var played = emptyList<String>()
        val scene = ImageComposeScene(1000, 800) {
            RenleVoDesktopTheme { RockboxDeviceScene(RockboxDevice.detect(mount)!!, onEject = {}, onSyncComplete = { tracks, _ -> played = tracks.map { it.id } }) }
        }
        fun openMenu() {
            // The right-click lands on the centre of the "Album" text, which is where the album's
            // cell is drawn.
            val at = scene.nodes().first { it.text() == "Album" }.boundsInRoot.center
            // A secondary press with the secondary button marked as held, then its release, make
            // up a right-click for the menu.
            scene.sendPointerEvent(PointerEventType.Press, at, buttons = PointerButtons(isSecondaryPressed = true), button = PointerButton.Secondary)
            scene.sendPointerEvent(PointerEventType.Release, at, button = PointerButton.Secondary)
        }
        try {
            scene.awaitTexts("Album", "Artist")
            openMenu()
            scene.pressMerged("Play")
            // The played id is "rbxlocal:" followed by the song file's path on the mount.
            assertTrue(played == listOf("rbxlocal:" + File(folder, "01 Song.mp3").path), "$played")
            // A frame after Play, before the menu is opened again.
            scene.render()
            openMenu()
            // The first press opens the confirmation, and the second press presses that dialog's
            // Delete.
            scene.pressMerged("Delete from device")
            scene.pressMerged("Delete")
            // The artist's folder it emptied is pruned too; the music folder stays.
            repeat(100) { if (folder.parentFile.exists()) Thread.sleep(50) }
            assertFalse(folder.parentFile.exists())
            // Music must survive as a directory even though the deletion left it empty.
            assertTrue(File(mount, "Music").isDirectory)
        } finally {
            scene.close()
            mount.deleteRecursively()
        }
    }

    @Test
    fun aFileDeletedInTheDirectoryBrowserLeavesItsList() {
        val mount = Files.createTempDirectory("RENLEVO_PLAYER").toFile()
        File(mount, ".rockbox").mkdirs()
        File(mount, "notes.txt").writeText("x")
        val scene = ImageComposeScene(1000, 800) { RenleVoDesktopTheme { RockboxDeviceScene(RockboxDevice.detect(mount)!!, onEject = {}) } }
        try {
            scene.pressMerged("Directories")
            // "notes.txt" must sit directly before a Delete button, so the Delete that `press`
            // takes below is the one in that row.
            scene.awaitTexts("notes.txt", "Delete")
            scene.press("Delete")
            // The confirmation dialog's Delete, found in the merged tree.
            scene.pressMerged("Delete")
            repeat(100) { if (File(mount, "notes.txt").exists()) Thread.sleep(50) }
            // The test waits until the list is back with `.rockbox` in it and "notes.txt" gone. A
            // list that merely went blank would pass the second check alone.
            repeat(100) { scene.render(); if (".rockbox" !in scene.texts() || "notes.txt" in scene.texts()) Thread.sleep(50) }
            assertTrue(".rockbox" in scene.texts() && "notes.txt" !in scene.texts(), "${scene.texts()}")
        } finally {
            scene.close()
            mount.deleteRecursively()
        }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun anOpenedAlbumListsItsSongsAndPlaysFromTheOnePressed() {
        val mount = Files.createTempDirectory("RENLEVO_PLAYER").toFile()
        val folder = File(mount, "Music/Artist/Album")
        File(mount, ".rockbox").mkdirs()
        folder.mkdirs()
        listOf("01 First.mp3", "02 Second.mp3").forEach { File(folder, it).writeText("x") }
        // The completion callback records the titles it was given and the start index.
        var played: Pair<List<String>, Int>? = null
        val scene = ImageComposeScene(1000, 800) {
            RenleVoDesktopTheme { RockboxDeviceScene(RockboxDevice.detect(mount)!!, onEject = {}, onSyncComplete = { tracks, index -> played = tracks.map { it.title } to index }) }
        }
        try {
            scene.awaitTexts("Album", "Artist")
            val at = scene.nodes().first { it.text() == "Album" }.boundsInRoot.center
            scene.sendPointerEvent(PointerEventType.Press, at, buttons = PointerButtons(isSecondaryPressed = true), button = PointerButton.Secondary)
            scene.sendPointerEvent(PointerEventType.Release, at, button = PointerButton.Secondary)
            // Open, from the cell's right-click menu, shows the album's songs.
            scene.pressMerged("Open")
            // The listing must show "2", "Second" and "Delete" as consecutive texts.
            scene.awaitTexts("2", "Second", "Delete")
            scene.pressMerged("Second")
            // Pressing the second row hands over the whole album in order, starting at index 1.
            assertTrue(played == (listOf("First", "Second") to 1), "$played")
            // A song deleted from the opened album leaves its list.
            scene.press("Delete")
            scene.pressMerged("Delete")
            repeat(100) { scene.render(); if ("Second" in scene.texts()) Thread.sleep(50) }
            // First and its Delete button remain, and Second has gone.
            assertTrue(scene.texts().containsAll(listOf("First", "Delete")) && "Second" !in scene.texts(), "${scene.texts()}")
        } finally {
            scene.close()
            mount.deleteRecursively()
        }
    }
}

/*
 * Takes a temporary folder through the Rockbox device monitor, scanner and playlist loader. A
 * plain folder is rejected first; the same folder then gets a .rockbox directory, a song and an
 * M3U8 playlist, and is scanned and resolved. A second test ejects such a folder that is not a
 * real mount and expects a reason naming its path, with nothing deleted.
 */
package app.renlevo.desktop.rockbox

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.runBlocking
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RockboxDeviceFolderTest {
    @Test
    fun aFolderHoldingRockboxIsFoundScannedAndItsM3u8PlaylistResolves() {
        val mount = Files.createTempDirectory("RENLEVO_PLAYER").toFile()
        try {
            // The monitor sees the temp folder as its only mount and has no granted names, so the
            // outcome of select rests on the folder's contents alone.
            val monitor = RockboxDeviceMonitor(listMounts = { listOf(mount) }, grantedNames = { emptySet() }, onGranted = {})
            monitor.select(mount)
            assertNull(monitor.selectedState.value, "a folder without .rockbox is no device")
            assertTrue(monitor.invalidState.value)

            File(mount, ".rockbox").mkdirs()
            File(mount, "Music/Artist/Album").mkdirs()
            File(mount, "Music/Artist/Album/01 - Song.mp3").writeText("x")
            // The dot-underscore copy of the song is expected not to count, so the artist below
            // has one track, not two.
            File(mount, "Music/Artist/Album/._01 - Song.mp3").writeText("x")
            File(mount, "Playlists").mkdirs()
            // The playlist starts with a byte-order mark, mixes CRLF and LF endings, and lists one
            // relative entry and one absolute entry to a missing file. Only the relative song is
            // expected to resolve.
            File(mount, "Playlists/Mix.m3u8").writeText(
                "\uFEFF#EXTM3U\r\n../Music/Artist/Album/01 - Song.mp3\r\n/Music/Artist/Album/gone.mp3\n",
            )
            monitor.select(mount)
            val device = monitor.selectedState.value!!
            assertEquals(mount.absolutePath, device.mountPath)

            val contents = RockboxLibraryScanner.scanLibrary(device)
            assertEquals(listOf("Artist" to 1), contents.artists.map { it.name to it.trackCount })
            assertEquals(listOf("Mix"), contents.playlists.map { it.name })

            val tracks = RockboxTracks.loadPlaylist(contents.playlists.single(), device)
            assertEquals(listOf(Triple("Song", "Artist", "Album")), tracks.map { Triple(it.title, it.artist, it.album) })
            assertEquals(1, tracks.single().trackNumber)
        } finally {
            mount.deleteRecursively()
        }
    }

    @Test
    fun ejectingAPlayerFolderThatIsNoMountSaysWhyAndKeepsIt() = runBlocking {
        val mount = Files.createTempDirectory("RENLEVO_PLAYER").toFile()
        try {
            File(mount, ".rockbox").mkdirs()
            val why = assertNotNull(app.renlevo.desktop.RockboxStopper(RockboxDevice.detect(mount)!!).runSuspend())
            assertTrue(mount.absolutePath in why, why)
            assertTrue(File(mount, ".rockbox").isDirectory)
        } finally {
            mount.deleteRecursively()
        }
    }
}

/*
 * Checks several desktop pieces, each test on its own: the tone a cover gives a filled page, the
 * frame order of a decoded GIF, the listings sheet, a QR invite read back by ZXing, settings
 * written by the view-model writers and read back from disk, and play counts from a live server.
 * The controller tests share one AppController on a Default-dispatcher scope, registered in
 * heldForTheRun, and stop() cancels that scope after each test. The stats test needs a server at
 * RENLEVO_TEST_SERVER or at the loopback default.
 */
package app.renlevo.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.renderComposeScene
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.data.SettingsStore
import app.renlevo.desktop.player.heldForTheRun
import app.renlevo.desktop.scenes.AnimatedImageDecoder
import app.renlevo.desktop.scenes.FilledPageToned
import app.renlevo.desktop.scenes.MoreFromDeveloperSheet
import app.renlevo.desktop.scenes.ProductCatalog
import app.renlevo.desktop.scenes.SharedSettingsQrCode
import app.renlevo.android.model.connect.ListenTogetherCode
import app.renlevo.android.model.connect.ListenTogetherInvite
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Filled page tones, animated covers, the other apps' sheet, the settings its writers keep, and the server's play counts. */
class AppearanceAndStatsTest {
    /**
     * SupervisorJob keeps a failing child coroutine of the controller from cancelling its
     * siblings; the whole scope ends in stop().
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val app = AppController(scope).also(heldForTheRun::add)

    /**
     * Runs after every test, so background work the controller launched does not carry into the
     * next test.
     */
    @AfterTest
    fun stop() = scope.cancel()

    /**
     * Paints a 40×40 bitmap in one flat colour and stores it in ArtworkCache under the key, with
     * 400 passed as the size, so a later lookup by that key finds this bitmap.
     */
    private fun cover(key: String, color: Color) = ImageBitmap(40, 40).also { bitmap ->
        Canvas(bitmap).drawRect(Rect(0f, 0f, 40f, 40f), Paint().apply { this.color = color })
        ArtworkCache.putBitmap(key, 400, bitmap)
    }

    @Test
    fun aFilledPageTakesTheToneOfItsCoverAndAnUnfilledOneKeepsTheTheme() {
        // Both covers are cached before the scene renders, because FilledPageToned is given only
        // their keys.
        cover("night-cover", Color(0xFF140F1E))
        cover("sand-cover", Color(0xFFF2E9D8))
        // Collects the isDark flag each content lambda sees, in the order the three calls compose.
        val seen = mutableListOf<Boolean>()
        // The light theme (dark() is the light palette), as the album page sits in it.
        renderComposeScene(100, 100) {
            CompositionLocalProvider(LocalColors provides DesktopColors.dark()) {
                // Expected trace: night-cover filled gives true, the same cover unfilled keeps the
                // provided palette (false), and sand-cover filled gives false.
                FilledPageToned("night-cover", filled = true, veil = 1.0) { seen += DesktopThemeColors.colors.isDark }
                FilledPageToned("night-cover", filled = false, veil = 1.0) { seen += DesktopThemeColors.colors.isDark }
                FilledPageToned("sand-cover", filled = true, veil = 1.0) { seen += DesktopThemeColors.colors.isDark }
            }
        }
        // take(3) keeps only the first composition's three values, because a recomposition could
        // append more.
        assertEquals(listOf(true, false, false), seen.take(3))
    }

    @Test
    fun anAnimatedCoverPlaysItsFramesInTurn() {
        // A two-frame GIF, red then blue, each shown 100 ms.
        val gif = java.io.ByteArrayOutputStream().also { out ->
            val writer = javax.imageio.ImageIO.getImageWritersByFormatName("gif").next()
            writer.output = javax.imageio.ImageIO.createImageOutputStream(out)
            writer.prepareWriteSequence(null)
            // Each frame is an 8×8 image of one colour, written with null metadata.
            for (rgb in listOf(0xFF0000, 0x0000FF)) writer.writeToSequence(javax.imageio.IIOImage(java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 8) for (y in 0 until 8) setRGB(x, y, rgb) }, null, null), null)
            writer.endWriteSequence()
            // Closing the image output stream flushes the GIF bytes into the ByteArrayOutputStream
            // before toByteArray reads them.
            writer.output.let { (it as javax.imageio.stream.ImageOutputStream).close() }
        }.toByteArray()
        // What AnimatedCoverArt shows at each moment: the frame its schedule gives (a 0 ms delay plays at 100 ms), looping.
        val decoder = assertNotNull(AnimatedImageDecoder.decode(gif))
        // Trace: 0 ms falls in frame 0 (red); 150 ms falls in frame 1, because frame 0 ends at
        // 100; 250 ms is past the 200 ms loop and lands back in frame 0 (red). Pixel (4, 4) is
        // inside the 8×8 frame.
        val shown = listOf(0L, 150L, 250L).map { ms -> decoder.getFrame(decoder.frameDurations.indexAt(ms))!!.toPixelMap()[4, 4] }
        assertEquals(listOf(Color.Red, Color.Blue, Color.Red), shown)
    }

    @Test
    fun theOtherAppsSheetDrawsItsListingsWithTheirIcons() {
        // The listings depend on the platform string. The test pins five for Linux and checks that
        // Windows 11 is also offered the Linux build.
        assertEquals(5, ProductCatalog.listings("Linux").size)
        assertTrue(ProductCatalog.listings("Windows 11").any { it.name == "RenleVo for Linux" })
        // Renders the sheet once; the test passes if composing it and its icons throws nothing.
        renderComposeScene(700, 900) { RenleVoDesktopTheme { MoreFromDeveloperSheet(openUrl = {}, onDismiss = {}) } }
    }

    @Test
    fun aGuestScanningTheHostsQrCodeReadsItsInvite() {
        // A freshly generated code, so the round trip does not depend on one fixed value.
        val invite = ListenTogetherInvite(ListenTogetherCode.generate(), "host-7")
        val image = renderComposeScene(300, 300) { SharedSettingsQrCode(invite.toUrl(), Modifier.size(300.dp)) }
        // Flattens the image row by row, index i reading x = i % 300 and y = i / 300; for example,
        // i = 301 reads pixel (1, 1). This is the layout RGBLuminanceSource takes.
        val pixels = IntArray(300 * 300) { i -> image.peekPixels()!!.getColor(i % 300, i / 300) }
        val bitmap = com.google.zxing.BinaryBitmap(com.google.zxing.common.HybridBinarizer(com.google.zxing.RGBLuminanceSource(300, 300, pixels)))
        // Passes only if ZXing's decoded text parses back into an invite equal to the one encoded.
        assertEquals(invite, ListenTogetherInvite.parse(com.google.zxing.qrcode.QRCodeReader().decode(bitmap).text))
    }

    @Test
    fun whatTheSettingsWritersSetIsInSettingsJsonForTheNextStart() = runBlocking {
        // Snapshot taken first and written back in finally, since these writers change the
        // settings file that later runs read.
        val before = app.settingsStore.state.value
        try {
            FoldersLayoutUpdater(app, true).invokeOn(this)
            ShowAlbumArtistAlbumsWriter(app, true).runInScope(this)
            // Toggling album-1 twice and album-2 once leaves only album-2 selected, which the wait
            // below expects.
            toggleItemAction(app, "album-1")(this)
            toggleItemAction(app, "album-2")(this)
            toggleItemAction(app, "album-1")(this)
            withTimeout(10_000) {
                // The writes land in the background, so a new store rereads the file every 50 ms,
                // for up to 10 s, until all three values are there.
                while (SettingsStore().state.value.let { !it.foldersLayout || !it.showAlbumArtistAlbums || it.selectedItems != listOf("album-2") }) delay(50)
            }
            // Clearing is checked the same way, through a fresh store reading the file.
            clearSelectionAction(app)(this)
            withTimeout(10_000) { while (SettingsStore().state.value.selectedItems.isNotEmpty()) delay(50) }
        } finally {
            // Restores the snapshot through the app's own store even when an assertion above
            // failed.
            app.settingsStore.update { before }
        }
    }

    @Test
    fun serverStatsListTheSongsTheServerCountedPlaysOf() = runBlocking {
        // The environment variable wins; otherwise the test uses the loopback default.
        val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val song = app.songs.value.first()
        // A submitted scrobble gives the server a play of this song to count before the stats are
        // read.
        assertNotNull(app.currentApi).scrobble(song.id, submission = true)
        val stats = serverPlayStats(app)
        stats.refresh()
        assertTrue(assertNotNull(stats.stats.value).topSongs.any { it.name == song.title })
        // Checked after refresh returns: loading must be back to false.
        assertFalse(stats.loading.value)
    }
}

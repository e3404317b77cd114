/*
 * Runs HistoryImporter end to end against the test music server. The test builds a Takeout-style
 * zip with two YouTube Music watch entries, reads it into a plan and sends it. It then checks the
 * result on the server through the native LibraryDoctorClient. readFile fills state with a report
 * whose plan send then uses. A second readFile checks that the ledger keeps a sent play from being
 * planned again.
 */
package app.renlevo.android.api.importer

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.TestMusicServer
import app.renlevo.android.api.librarydoctor.LibraryDoctorClient
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.historyimport.ImportLedgerStore
import app.renlevo.android.model.historyimport.ImportStatus
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

/** A Takeout zip's YouTube Music history imported into the music server of this machine. */
class HistoryImportServerTest {
    @Test
    fun `a Takeout zip becomes plays of the import player, whose forwarding is switched off, and only once`() = runBlocking<Unit> {
        val http = OkHttpClient()
        val url = TestMusicServer.url
        val native = LibraryDoctorClient(url, "demo", "demo", http)
        val dir = kotlin.io.path.createTempDirectory("history-import").toFile()
        // A day of its own in the last year, so runs that share the server don't meet within the planner's window.
        val at = (System.currentTimeMillis() - 86_400_000L * kotlin.random.Random.nextInt(1, 365)) / 1000 * 1000
        val zip = File(dir, "takeout.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("Takeout/YouTube and YouTube Music/history/watch-history.json"))
            // Only the first title matches a song in the test library; the two entries are one
            // minute apart.
            out.write("""[{"header":"YouTube Music","title":"Watched Undertow","titleUrl":"https://x/u","subtitles":[{"name":"The Sine Waves - Topic"}],"time":"${java.time.Instant.ofEpochMilli(at)}"},
 {"header":"YouTube Music","title":"Watched Nowhere Song","titleUrl":"https://x/n","subtitles":[{"name":"Nobody - Topic"}],"time":"${java.time.Instant.ofEpochMilli(at + 60_000)}"}]""".toByteArray())
        }
        // The ledger lives in this run's temp directory, so the import-once check below sees only
        // this run's sends.
        val importer = HistoryImporter(NavidromeClient(SubsonicApi(ServerConfig(url, "demo", "demo"), http), native, "demo", false), ImportLedgerStore(File(dir, "ledger")))
        importer.readFile(zip)
        val report = importer.state.value.report!!
        assertEquals(ImportStatus.Ready, report.plays)
        assertEquals(1, report.plan.toSend.size)
        // The unmatched entry is reported by its title without the Watched prefix.
        assertEquals(listOf("Nowhere Song"), report.plan.unmatched.map { it.title })
        importer.send()
        assertEquals(1, importer.state.value.result!!.playsAdded)
        // submissionTime is in whole seconds, which is why at was truncated to a whole second; a
        // window of one second either side finds the play.
        assertTrue(native.fetchSummaries(at - 1000, at + 1000)!!.any { it.submissionTime == at / 1000 && it.songId == report.plan.toSend[0].songId })
        // The server's players are listed through the native API to find the one the importer
        // registered under IMPORT_CLIENT.
        val players = PlayerApi.parsePlayers(native.requestWithRetry { PlayerApi.buildListRequest(url, it) }!!)!!
        // There must be such a player, and none of its entries may have scrobble forwarding on.
        assertTrue(players.filter { it.client == HistoryImporter.IMPORT_CLIENT }.let { it.isNotEmpty() && it.none { p -> p.scrobbleEnabled } })
        importer.readFile(zip)
        // Reading the same file again plans nothing, since the ledger already holds that play.
        assertEquals(0, importer.state.value.report!!.plan.toSend.size)
        dir.deleteRecursively()
    }
}

/*
 * Runs LibraryDoctorApi and LibraryDoctorClient against the test music server. The API is
 * configured with a server, user and album source, and refresh runs the check and puts its report
 * into state. The report is saved in a directory, so a new instance configured the same way shows
 * it before any refresh. The client half checks sign-in and paged reads of song ids and file
 * paths, with the right and a wrong password.
 */
package app.renlevo.android.api.librarydoctor

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.TestMusicServer
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

/** Library Doctor against the music server of this machine: the library check and the native API. */
class LibraryDoctorServerTest {
    private val http = OkHttpClient()
    private val url = TestMusicServer.url

    @Test
    fun `the check lists the library's problems by kind and keeps the report for the next start`() = runBlocking<Unit> {
        val dir = Files.createTempDirectory("doctor-reports").toFile()
        // This store keeps nothing, so whatever the second instance shows can only come from the
        // reports directory.
        val store = object : KeyValueStore {
            override fun getValue(key: String): String? = null
            override fun setValue(key: String, value: String?) {}
        }
        // The test's own coroutine scope is handed in, so work the API launches there belongs to
        // runBlocking.
        val doctor = LibraryDoctorApi(dir, store, this)
        val source = LibraryDoctorAlbumSource(SubsonicApi(ServerConfig(baseUrl = url, username = "demo", password = "demo"), http))
        doctor.configure(url, "demo", source)
        // Nothing has been checked or saved in the fresh directory yet.
        assertNull(doctor.state.value.report)
        doctor.refresh()
        val state = doctor.state.value
        assertFalse(state.isChecking)
        assertNull(state.lastError)
        val report = assertNotNull(state.report)
        // Lower bounds only, since the shared server's library can hold more than the test set.
        assertTrue(report.albumCount >= 6 && report.trackCount >= 16, "$report")
        // The album without a cover is listed under its kind.
        assertTrue(report.findingsFor(LibraryDoctorCheck.MISSING_COVER).isNotEmpty(), "${report.findings}")

        val again = LibraryDoctorApi(dir, store, this)
        again.configure(url, "demo", source)
        // A fresh instance loads the saved report on configure, with no refresh.
        assertEquals(report, again.state.value.report)

        // A refused sign-in is the check's error; the saved report stays.
        again.configure(url, "demo", LibraryDoctorAlbumSource(SubsonicApi(ServerConfig(baseUrl = url, username = "demo", password = "wrong"), http)))
        again.refresh()
        assertNotNull(again.state.value.lastError)
        // The failed refresh leaves the earlier report in state.
        assertEquals(report, again.state.value.report)
    }

    @Test
    fun `the native client signs in at auth login and reads song paths from api song`() = runBlocking<Unit> {
        // offline gives false, so the client always goes to the network.
        val client = LibraryDoctorClient(url, "demo", "demo", http, offline = { false })
        assertTrue(client.hasSession())
        val page = assertNotNull(client.fetchPage(0, 50))
        assertTrue(page.rows.size >= 16, "${page.rows}")
        val some = page.rows.take(3)
        // Paths fetched by id must equal the paths on the page rows for those ids.
        assertEquals(some.associate { it.songId to it.filePath }, client.fetchIdMap(some.map { it.songId }))

        val refused = LibraryDoctorClient(url, "demo", "wrong", http, offline = { false })
        assertFalse(refused.hasSession())
        // Without a session, fetchPage gives null instead of a page.
        assertNull(refused.fetchPage(0, 50))
    }
}

package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.librarydoctor.CoverFinder
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.android.model.librarydoctor.LibraryDoctorDetail
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** The cover lookup by album name asks MusicBrainz, then the Cover Art Archive, at the set address. */
class CoverLookupTest {
    @Test
    fun findsTheFrontCoverOfTheReleaseGroupThatTheSearchNames() {
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) + ByteArray(600) { 7 }
        val asked = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val uri = exchange.requestURI
            asked += uri.path
            val (code, body) = when {
                uri.path == "/ws/2/release-group" ->
                    if ("Pink Static" in URLDecoder.decode(uri.rawQuery, "UTF-8")) 200 to """{"release-groups":[{"id":"rg-1"}]}""".toByteArray()
                    else 200 to """{"release-groups":[]}""".toByteArray()
                uri.path == "/release-group/rg-1/front" -> 200 to png
                else -> 404 to ByteArray(0)
            }
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        System.setProperty("renlevo.musicBrainz", base)
        System.setProperty("renlevo.coverArtArchive", base)
        try {
            val finding = LibraryDoctorFinding(
                LibraryDoctorCheck.MISSING_COVER, listOf("a1"), "Pink Static", "Noise Collective",
                detail = LibraryDoctorDetail.MissingCover(2, 0, false),
            )
            val fetch = LibraryHttpFetcher.httpFetcher(OkHttpClient())
            val result = runBlocking { CoverFinder.findCover(emptyList(), finding, fetch) {} }
            val found = assertIs<CoverFinder.FindResult.Found>(result)
            assertEquals("image/png", found.cover.mimeType)
            assertEquals("$base/release-group/rg-1/front", found.cover.sourceUrl)
            // front-1200 is asked first and missing, so the plain front answers.
            assertEquals(listOf("/ws/2/release-group", "/release-group/rg-1/front-1200", "/release-group/rg-1/front"), asked)

            val none = runBlocking { CoverFinder.findCover(emptyList(), finding.copy(name = "Unknown"), fetch) {} }
            assertTrue(none is CoverFinder.FindResult.NotFound)
        } finally {
            System.clearProperty("renlevo.musicBrainz")
            System.clearProperty("renlevo.coverArtArchive")
            server.stop(0)
        }
    }
}

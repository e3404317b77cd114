/*
 * Tests the update checker's version comparison and its download-then-install path against a local
 * HTTP server that serves a fixed 3000-byte installer. Each checker receives its manifest as a
 * string and downloads through a real UpdateDownloader into a temp dir. Instead of installing, it
 * records exit hooks in a list. The test scheduler drives the io dispatcher, so advanceUntilIdle
 * must run after checkNow and again after downloadUpdate before the status is read.
 */
package app.renlevo.desktop.update

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import okhttp3.OkHttpClient
import org.junit.jupiter.api.io.TempDir

class UpdateCheckerTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Bytes repeat 0 to 250, so the content and its hash are the same on every run.
     */
    private val installer = ByteArray(3000) { (it % 251).toByte() }
    /**
     * Port 0 lets the system choose a free port, which manifest reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/RenleVo-Setup.exe") { exchange ->
            exchange.sendResponseHeaders(200, installer.size.toLong())
            exchange.responseBody.use { it.write(installer) }
        }
        start()
    }
    private val exitHooks = mutableListOf<() -> Unit>()

    @AfterTest
    fun stopServer() = server.stop(0)

    /**
     * size is the real installer length, while sha256 is whatever the caller passes, so a mismatch
     * can be tested.
     */
    private fun manifest(version: String, sha256: String) =
        """{"version":"$version","installer":{"url":"http://127.0.0.1:${server.address.port}/RenleVo-Setup.exe",""" +
            """"size":${installer.size},"sha256":"$sha256"}}"""

    /**
     * runOnExit only collects hooks for the tests to count, and startDetached does nothing.
     */
    private fun TestScope.checker(current: String, manifest: String): UpdateChecker {
        val downloader = UpdateDownloader(OkHttpClient())
        return UpdateChecker(
            scope = this,
            currentVersion = current,
            manifestUrl = "http://127.0.0.1/latest.json",
            fetchManifest = { manifest },
            download = { m, progress -> downloader.download(m, dir.toFile(), progress) },
            launcher = { File("RenleVo.exe") },
            runOnExit = { exitHooks += it },
            startDetached = {},
            io = StandardTestDispatcher(testScheduler),
        )
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun checkComparesVersions() = runTest {
        // These cases assert that parts compare as numbers (1.10.0 is newer than 1.9) and that 1.2
        // and 1.2.0 are equal. They also assert that 2.0-beta does not count as newer than 1.0.
        assertTrue(VersionComparator.isNewerThan("1.10.0", "1.9"))
        assertFalse(VersionComparator.isNewerThan("1.2", "1.2.0"))
        assertFalse(VersionComparator.isNewerThan("2.0-beta", "1.0"))
        val newer = checker("1.4.2", manifest("1.5.0", sha256(installer))).apply { checkNow() }
        val same = checker("1.5.0", manifest("1.5.0", sha256(installer))).apply { checkNow() }
        advanceUntilIdle()
        assertEquals("1.5.0", assertIs<UpdateState.Available>(newer.status.value).manifest.version)
        assertEquals(UpdateState.UpToDate, same.status.value)
    }

    @Test
    fun downloadIsInstalledOnlyWhenItsSha256Matches() = runTest {
        // installer + 1 appends one byte, so this hash cannot match the served file.
        val tampered = checker("1.0.0", manifest("2.0.0", sha256(installer + 1))).apply { checkNow() }
        advanceUntilIdle()
        tampered.downloadUpdate {}
        advanceUntilIdle()
        assertIs<UpdateState.NotVerified>(tampered.status.value)
        // A mismatch leaves no file in the download dir and registers no exit hook.
        assertEquals(0, dir.toFile().list()!!.size)
        assertTrue(exitHooks.isEmpty())

        val genuine = checker("1.0.0", manifest("2.0.0", sha256(installer))).apply { checkNow() }
        advanceUntilIdle()
        genuine.downloadUpdate {}
        advanceUntilIdle()
        assertIs<UpdateState.Installing>(genuine.status.value)
        // The verified installer is kept under fileNameFor's name with unchanged bytes, and
        // exactly one hook is queued for exit.
        assertTrue(File(dir.toFile(), UpdateDownloader.fileNameFor("2.0.0")).readBytes().contentEquals(installer))
        assertEquals(1, exitHooks.size)
    }
}

/*
 * Checks LicenseManager's trial countdown, a refused key and disabled licensing against a local
 * HTTP server. The server answers every key with 400 and counts its calls. Each manager() call
 * builds a fresh manager over the same store in the temp folder, with a clock that reads the
 * mutable today field. It then starts validation on an unconfined scope, where launched work
 * begins at once in the calling thread. Moving today between builds stands for later launches of
 * the app.
 */
package app.renlevo.desktop.licensing

import app.renlevo.desktop.scenes.LicenseGate
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

class LicenseManagerTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Mutable so that tests can move the clock between manager builds.
     */
    private var today = LocalDate.of(2026, 3, 1)
    /**
     * Counts requests to the licence endpoint: 1 after one activation, 0 when licensing is off.
     */
    private val calls = AtomicInteger()
    private val reason = "This licence key was not accepted by the licence server."
    private lateinit var server: HttpServer

    /** A licence server that refuses every key, as the stand-in in stubs/licence-server does. */
    @BeforeTest
    fun startServer() {
        // Port 0 picks a free port, which manager() reads back for the base URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/licenses/") { exchange ->
            calls.incrementAndGet()
            val body = """{"activated":false,"valid":false,"error":"$reason"}""".toByteArray()
            // Every request gets 400 and a body saying not activated and not valid, with reason as
            // its error.
            exchange.sendResponseHeaders(400, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @AfterTest
    fun stopServer() = server.stop(0)

    private fun manager(enabled: Boolean = true) = LicenseManager(
        store = LicenseStore(dir),
        licenseServer = LemonSqueezyLicenses(baseUrl = "http://127.0.0.1:${server.address.port}/v1/licenses"),
        deviceName = "RenleVo-test",
        clock = { today },
        enabled = enabled,
        instanceSource = null,
        scope = CoroutineScope(Dispatchers.Unconfined),
    ).apply { startValidation() }

    @Test
    fun trialCountsDownFromFirstLaunchAndExpires() {
        // The store carries the first launch across builds: 5 days on day 0, 5-3=2 three days
        // later, and expired at five days.
        assertEquals(LicenseStatus.Trial(5), manager().state.value)
        today = today.plusDays(3)
        assertEquals(LicenseStatus.Trial(2), manager().state.value)
        today = today.plusDays(2)
        assertEquals(LicenseStatus.TrialExpired, manager().state.value)
        // Setting the clock back does not give the trial back.
        today = today.minusDays(4)
        assertFalse(manager().state.value.isUsable)
    }

    @Test
    fun refusedKeyKeepsTheWall() = runTest {
        // The first build starts the trial; the second, six days later, is past it.
        manager()
        today = today.plusDays(6)
        val licensing = manager()
        // The key goes out with its spaces as given. The server's error text comes back as the
        // result, and no key is stored.
        assertEquals(reason, licensing.activateKey(" RENLEVO-KEY-1234 "))
        assertEquals(1, calls.get())
        assertEquals(LicenseStatus.TrialExpired, licensing.state.value)
        assertNull(LicenseStore(dir).read().licenseKey)
    }

    @Test
    fun disabledLicensingIsNotRequired() = runTest {
        val licensing = manager(enabled = false)
        assertEquals(LicenseStatus.NotRequired, licensing.state.value)
        assertNull(licensing.activateKey("anything"))
        assertEquals(0, calls.get())
        assertFalse(Files.exists(dir.resolve("license.json")))
        // When not activated, needsLicenseCheck is false for Linux and true for Windows 11.
        assertFalse(LicenseGate.needsLicenseCheck(activated = false, osName = "Linux"))
        assertTrue(LicenseGate.needsLicenseCheck(activated = false, osName = "Windows 11"))
    }
}

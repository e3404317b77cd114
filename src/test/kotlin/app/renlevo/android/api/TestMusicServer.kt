package app.renlevo.android.api

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

/**
 * The music server the API tests talk to: the one at RENLEVO_TEST_SERVER (as .ci/run starts it),
 * else one started here from stubs/music-server on free ports, stopped when the tests end.
 */
object TestMusicServer {
    val url: String by lazy { System.getenv("RENLEVO_TEST_SERVER")?.takeIf { it.isNotBlank() } ?: start() }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun start(): String {
        val dir = Files.createTempDirectory("renlevo-music-server").toFile()
        val port = freePort()
        val env = mapOf(
            "RENLEVO_SERVER_DIR" to dir.path,
            "RENLEVO_SERVER_PORT" to port.toString(),
            "RENLEVO_SUPYSONIC_PORT" to freePort().toString(),
        )
        fun run(vararg command: String) = ProcessBuilder(*command).also { it.environment().putAll(env) }
            .redirectErrorStream(true).redirectOutput(File(dir, "test-run.log")).start().waitFor()
        check(run("stubs/music-server/start.sh") == 0) { "stubs/music-server/start.sh failed: ${File(dir, "test-run.log").readText()}" }
        Runtime.getRuntime().addShutdownHook(Thread { run("stubs/music-server/stop.sh", "--clean") })
        return "http://127.0.0.1:$port"
    }
}

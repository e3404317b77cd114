package app.renlevo.desktop.scenes

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.renlevo.desktop.RenleVoDesktopTheme
import app.renlevo.desktop.rockbox.RockboxDevice
import java.io.File
import java.nio.file.Files
import kotlin.test.Test

class RockboxDeviceSceneTest {
    private fun ImageComposeScene.texts(): List<String> =
        semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun ImageComposeScene.awaitTexts(vararg expected: String): List<String> {
        var texts = emptyList<String>()
        repeat(100) {
            render()
            texts = texts()
            if (texts.windowed(expected.size).any { it == expected.toList() }) return texts
            Thread.sleep(50)
        }
        throw AssertionError("${expected.toList()} not shown in $texts")
    }

    @Test
    fun theDevicePagesCountsFollowASendWithoutRefresh() {
        val mount = Files.createTempDirectory("RENLEVO_PLAYER").toFile()
        File(mount, ".rockbox").mkdirs()
        val device = RockboxDevice.detect(mount)!!
        val sending = mutableStateOf<String?>(null)
        val scene = ImageComposeScene(1000, 800) { RenleVoDesktopTheme { RockboxDeviceScene(device, onEject = {}, syncText = sending.value) } }
        try {
            scene.awaitTexts("0", "songs")
            File(mount, "Music/Artist/Album").mkdirs()
            File(mount, "Music/Artist/Album/01 Song.mp3").writeText("x")
            sending.value = "Album: 1 sent, 0 skipped, 0 failed of 1"
            scene.awaitTexts("1", "songs")
        } finally {
            scene.close()
            mount.deleteRecursively()
        }
    }
}

/*
 * Saves window frames through one WindowFrameStore and loads them through another over the same
 * folder. With no file, load gives null, and a saved frame comes back equal, negative x included.
 * A frame 200 wide, one at x -20000 and a window.json that is not JSON each load as null.
 */
package app.renlevo.desktop.data

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class WindowFrameStoreTest {
    @TempDir
    lateinit var dir: Path

    /** The frame saved at quit comes back at the next start; a frame that can't be right reads as none. */
    @Test
    fun frameComesBackAndImplausibleFramesReadAsNone() {
        assertNull(WindowFrameStore(dir).load())
        val frame = WindowFrame(x = -40f, y = 120f, width = 1100f, height = 760f)
        WindowFrameStore(dir).save(frame)
        assertEquals(frame, WindowFrameStore(dir).load())

        WindowFrameStore(dir).save(WindowFrame(10f, 10f, 200f, 760f))
        assertNull(WindowFrameStore(dir).load(), "narrower than the smallest window")
        WindowFrameStore(dir).save(WindowFrame(-20_000f, 10f, 1100f, 760f))
        assertNull(WindowFrameStore(dir).load(), "far off every screen")
        Files.writeString(dir.resolve("window.json"), "{not json")
        assertNull(WindowFrameStore(dir).load(), "a damaged file")
    }
}

package app.renlevo.desktop.lyrics

import app.renlevo.android.model.RubySegmenter
import app.renlevo.android.model.ValueFormatter
import app.renlevo.desktop.data.AppDirectories
import java.io.InputStream
import java.nio.file.Path

/** Wires [app.renlevo.android.model.ValueFormatter] for the desktop target. */
object LyricsFurigana {
    /**
     * Built on first access. A stream source set after that is never handed to the store.
     */
    val store: ValueFormatter by lazy { createStore() }

    /**
     * Volatile so a source set on one thread is seen by the thread that first builds the store.
     */
    @Volatile
    private var inputStreamSource: (() -> InputStream)? = null

    /** Sets the input stream source handed to the store when it is created. */
    fun setInputStreamSource(source: () -> InputStream) {
        inputStreamSource = source
    }

    fun segmentsFor(lines: List<String>): Map<Int, List<RubySegmenter.Segment>> {
        return store.segmentsFor(lines)
    }

    fun textsFor(lines: List<String>): Map<Int, String> {
        return store.textsFor(lines)
    }

    private fun createStore(): ValueFormatter {
        // Dictionary files are kept under "lyrics" in the state directory.
        val dictionaryRoot: Path = AppDirectories.stateDir().resolve("lyrics")
        // The stream source is only passed on when ValueFormatter.isAvailable() is false.
        val inputs = if (ValueFormatter.isAvailable()) null else inputStreamSource
        return ValueFormatter(dictionaryRoot = dictionaryRoot.toFile(), inputStreams = inputs)
    }
}

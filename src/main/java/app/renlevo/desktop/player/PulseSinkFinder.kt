/*
 * Describes the current audio output sink as AudioPathInputs.OutputFacts by running `pactl` at
 * most twice. findDevice lists the sinks, turns the text into PulseSink records with parseSinks,
 * then picks the requested sink or the default one and maps it. runCommand runs each command with
 * the locale forced to C and a time limit. Any failure along the way yields null instead of an
 * exception.
 */
package app.renlevo.desktop.player

import app.renlevo.android.model.AudioPathInputs
import java.util.concurrent.TimeUnit
import kotlin.io.readText

/**
 * Identifies a PulseAudio / PipeWire-pulse output sink by asking
 * `pactl`. Returns null if `pactl` is missing or errors.
 */
object PulseSinkFinder {

    /**
     * One parsed sink block; rate and channels stay null when the Sample Specification line is
     * absent or its tokens don't parse.
     */
    data class PulseSink(
        val name: String,
        val description: String?,
        val sampleRate: Int?,
        val channels: Int?,
    )

    /**
     * Used both for waiting on pactl to exit and for joining the reader thread, so one call can
     * take about three seconds.
     */
    private const val TIMEOUT_MS = 1500L

    /**
     * Describes the sink named [nodeName] via `pactl list sinks`, falling back
     * to `pactl get-default-sink` when [nodeName] is null or names no sink.
     */
    fun findDevice(
        nodeName: String?,
    ): AudioPathInputs.OutputFacts? {
        val listOut = runCommand("pactl", "list", "sinks") ?: return null
        val sinks = parseSinks(listOut)
        if (sinks.isEmpty()) return null

        val defaultSink: String? = when {
            // A null or unknown nodeName falls back to the default sink; if that default name is
            // not in the list, the lookup below returns null.
            nodeName == null || sinks.none { it.name == nodeName } ->
                runCommand("pactl", "get-default-sink")?.trim()?.takeIf { it.isNotEmpty() }
            else -> nodeName
        }
        if (defaultSink == null) return null
        val match = sinks.firstOrNull { it.name == defaultSink } ?: return null

        return AudioPathInputs.OutputFacts(
            routeName = match.description ?: match.name,
            kind = AudioPathInputs.OutputKind.DEVICE,
            sampleRate = match.sampleRate,
            channels = match.channels,
        )
    }

    fun parseSinks(text: String): List<PulseSink> {
        val sinks = mutableListOf<PulseSink>()
        var currentName: String? = null
        var currentDescription: String? = null
        var currentRate: Int? = null
        var currentChannels: Int? = null

        // Saves the block collected so far only if it had a Name, then clears every field so no
        // value carries into the next sink.
        fun flush() {
            val n = currentName
            if (n != null) {
                sinks.add(PulseSink(n, currentDescription, currentRate, currentChannels))
            }
            currentName = null
            currentDescription = null
            currentRate = null
            currentChannels = null
        }

        for (line in text.lineSequence()) {
            val trimmed = line.trim()
            when {
                // Each "Sink #" header closes the previous block; the last block is saved by the
                // flush after the loop.
                trimmed.startsWith("Sink #") -> flush()
                trimmed.startsWith("Name:") -> currentName = trimmed.removePrefix("Name:").trim().takeIf { it.isNotEmpty() }
                trimmed.startsWith("Description:") -> currentDescription = trimmed.removePrefix("Description:").trim().takeIf { it.isNotEmpty() }
                trimmed.startsWith("Sample Specification:") -> {
                    val spec = trimmed.removePrefix("Sample Specification:").trim()
                    val parts = spec.split(Regex("\\s+"))
                    // Example: "s16le 2ch 44100Hz" splits into three tokens, giving channels 2 and
                    // rate 44100.
                    currentChannels = parts.firstOrNull { it.endsWith("ch") }?.removeSuffix("ch")?.toIntOrNull()
                    currentRate = parts.firstOrNull { it.endsWith("Hz") }?.removeSuffix("Hz")?.toIntOrNull()
                }
            }
        }
        flush()
        return sinks
    }

    private fun runCommand(vararg cmd: String): String? {
        return try {
            val pb = ProcessBuilder(*cmd)
                .redirectErrorStream(false)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
            // With LC_ALL=C, pactl prints English field labels, so the prefixes matched by
            // parseSinks are found.
            pb.environment()["LC_ALL"] = "C"
            val process = pb.start()

            val buf = java.lang.StringBuilder()
            // Reading stdout on its own thread keeps a full pipe from blocking pactl while waitFor
            // counts down.
            val reader = Thread { runCatching { buf.append(process.inputStream.bufferedReader().readText()) } }
            reader.isDaemon = true
            reader.start()

            if (!process.waitFor(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly()
                return null
            }
            reader.join(TIMEOUT_MS)
            // A nonzero exit returns null even when output was read.
            if (process.exitValue() != 0) null else synchronized(buf) { buf.toString() }
        } catch (e: Throwable) {
            null
        }
    }
}

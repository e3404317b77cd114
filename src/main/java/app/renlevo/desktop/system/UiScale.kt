package app.renlevo.desktop.system

import app.renlevo.desktop.data.AppDirectories
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.Volatile

/**
 * Detects the Linux display scale and applies it through JVM properties before the AWT toolkit initialises.
 * One shared scale per process.
 */
object UiScale {
    /** Set this environment variable to override the detected scale (e.g. `1.5`). */
    const val OVERRIDE_ENV: String = "RENLEVO_UI_SCALE"

    private const val JAVA_SCALE_ENABLED: String = "sun.java2d.uiScale.enabled"

    private const val JAVA_SCALE: String = "sun.java2d.uiScale"

    private const val MINIMUM: Double = 1.05

    private const val MAXIMUM: Double = 4.0

    /**
     * The residual design-dp factor left after the whole-number toolkit scale. The toolkit scale times
     * `contentFactor` equals the detected scale.
     */
    @Volatile
    var contentFactor: Double = 1.0
        private set

    /**
     * Pure detection. Returns a scale factor to apply via `sun.java2d.uiScale`, or null to leave
     * the JVM defaults untouched. A pre-existing `uiScale` (e.g. `_JAVA_OPTIONS`) always wins.
     *
     * Only Linux is handled. Detection order: env override -> stored app override -> GDK/Qt scale -> Xft DPI.
     */
    fun resolve(
        osName: String?,
        alreadySet: String?,
        env: (String) -> String?,
        xftDpi: () -> Double?,
        storedPercent: Int? = null
    ): Double? {
        // A null os.name becomes empty, so detection is skipped rather than failing.
        val os = osName.orEmpty().lowercase(Locale.ROOT)
        if (!os.contains("linux")) return null
        // A uiScale already set, for example through _JAVA_OPTIONS, always wins, and nothing is
        // changed.
        if (!alreadySet.isNullOrBlank()) return null
        explicit(env(OVERRIDE_ENV))?.let { return it }
        // A stored percent of 150 becomes "1.5". Zero or negative percents count as unset. The
        // value goes through explicit, so 90 gives 0.9.
        explicit(storedPercent?.takeIf { it > 0 }?.let { it / 100.0 }?.toString())?.let { return it }
        listOf(env("GDK_SCALE"), env("QT_SCALE_FACTOR")).forEach { raw ->
            parse(raw)?.let { return it }
        }
        // 144 dpi divided by the 96 dpi base gives 1.5. At 96 dpi the result is 1.0, which is
        // under MINIMUM, so the defaults stay. A throwing supplier counts as no value.
        return runCatching { xftDpi() }.getOrNull()?.let { clamp(it / 96.0) }
    }

    /** Parse a user override; unlike [parse] it ignores the minimum so small explicit values pass through. */
    private fun explicit(raw: String?): Double? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        // Accepts a decimal comma, so "1,5" parses as 1.5.
        val value = trimmed.replace(',', '.').toDoubleOrNull() ?: return null
        if (value.isNaN() || value <= 0) return null
        return value.coerceAtMost(MAXIMUM)
    }

    private fun parse(raw: String?): Double? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        val value = trimmed.replace(',', '.').toDoubleOrNull() ?: return null
        return clamp(value)
    }

    private fun clamp(value: Double): Double? {
        // Values below 1.05, such as 1.0, yield null, so near-unity scales leave the JVM defaults
        // alone.
        if (value.isNaN() || value < MINIMUM) return null
        return value.coerceAtMost(MAXIMUM)
    }

    /**
     * Resolve and apply the scale to the JVM before the AWT toolkit starts.
     *
     * The stored custom percent is read straight from `settings.json` here.
     */
    fun applyBeforeToolkit(
        osName: String? = System.getProperty("os.name"),
        alreadySet: String? = System.getProperty(JAVA_SCALE),
        env: (String) -> String? = System::getenv,
        xftDpi: () -> Double? = ::xrdbXftDpi,
        storedPercent: Int? = storedPercentFromDisk(),
        setProperty: (String, String) -> Unit = { key, value -> System.setProperty(key, value) },
        setContentFactor: (Double) -> Unit = { contentFactor = it },
        log: (String) -> Unit = { System.err.println(it) }
    ) {
        val scale = resolve(osName, alreadySet, env, xftDpi, storedPercent) ?: return
        val split = split(scale)
        val label = String.format(Locale.ROOT, "%.2f", scale)
        // The toolkit honours uiScale only when this flag is also true.
        setProperty(JAVA_SCALE_ENABLED, "true")
        // The whole-number toolkit factor.
        setProperty(JAVA_SCALE, String.format(Locale.ROOT, "%.2f", split.toolkit.toDouble()))
        // The residual factor for the content.
        setContentFactor(split.content)
        log(
            "RenleVo: display scale ${label} (toolkit ${split.toolkit}, content ${
                String.format(
                    Locale.ROOT,
                    "%.2f",
                    split.content
                )
            }) (override with $OVERRIDE_ENV)"
        )
    }

    /** Snap the detected scale onto the toolkit's scale plus a residual dp factor so their product is [scale]. */
    fun split(scale: Double): Split {
        // Example: 2.5 gives toolkit 2 and content 1.25, and 1.5 gives toolkit 1 and content 1.5.
        // A scale below 1, such as 0.8, keeps toolkit 1 and content 0.8.
        val toolkit = kotlin.math.floor(scale).toInt().coerceAtLeast(1)
        return Split(toolkit = toolkit, content = scale / toolkit)
    }

    /** The two factors [split] derives from a detected scale; their product equals that scale. */
    data class Split(val toolkit: Int, val content: Double)

    /**
     * Reads the persisted custom scale (percent) from `settings.json` with a regex; returns null when unset or on
     * any read error.
     */
    fun storedPercentFromDisk(file: File = AppDirectories.dataDir().resolve("settings.json").toFile()): Int? =
        runCatching {
            if (!file.isFile) return@runCatching null
            /**
             * The first match wins. Up to four digits are read, and a malformed file yields null.
             */
            Regex(""""uiScalePercent"\s*:\s*(\d{1,4})""")
                .find(file.readText())?.groupValues?.get(1)?.toIntOrNull()
        }.getOrNull()

    private fun xrdbXftDpi(): Double? = runCatching {
        val process = ProcessBuilder("xrdb", "-query").redirectErrorStream(true).start()
        // Output is read to the end before waiting, so the child never blocks on a full pipe.
        val text = process.inputStream.bufferedReader().use { it.readText() }
        if (!process.waitFor(2, TimeUnit.SECONDS)) { process.destroy(); return@runCatching null }
        parseXftDpi(text)
    }.getOrNull()

    internal fun parseXftDpi(xrdbOutput: String): Double? {
        val line = xrdbOutput.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("Xft.dpi:", ignoreCase = true) }
            ?: return null
        // Takes the text after the first colon. Zero or negative DPI yields null.
        return line.substringAfter(':').trim().toDoubleOrNull()?.takeIf { it > 0 }
    }
}

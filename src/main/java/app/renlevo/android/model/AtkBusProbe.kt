package app.renlevo.android.model

/**
 * Pure helpers for the ATK accessibility-bus probe. Everything here is a pure function of the
 * strings it is given, so it can be unit-tested without a device.
 */
object AtkBusProbe {

    /** The ATK/AT-SPI sonames the probe looks for. */
    val atkLibraries: List<String> = listOf(
        "libatspi.so.0",
        "libatk-1.0.so.0",
        "libatk-bridge-2.0.so.0",
        "libatk-wrapper.so",
    )

    /**
     * What ATK the app should init this launch: forced on by the env override ([OnFromEnv]),
     * on because the bus reported it enabled ([OnFromBus]), or [Off].
     */
    enum class AccessibilityMode { Off, OnFromEnv, OnFromBus }

    /** What the bus said about accessibility, for [resolveMode]. */
    data class BusAnswer(val isEnabled: Boolean?, val screenReaderEnabled: Boolean?)

    /**
     * Mode resolution. The env value is an explicit override ("1" forces on, "0" forces off);
     * anything else falls back to what the bus says, which is only asked in that case.
     */
    fun resolveMode(forceEnv: String?, bus: () -> BusAnswer): AccessibilityMode =
        when (forceEnv?.trim()) {
            "1" -> AccessibilityMode.OnFromEnv
            "0" -> AccessibilityMode.Off
            else -> {
                // Either flag being true is enough; a null flag means no answer and counts the
                // same as false.
                val b = bus()
                if (b.isEnabled == true || b.screenReaderEnabled == true) {
                    AccessibilityMode.OnFromBus
                } else {
                    AccessibilityMode.Off
                }
            }
        }

    /** `b true` / `b false` lines from a `--print` reply body. */
    fun parseBooleanLines(reply: String): List<Boolean> =
        reply.lineSequence().map(String::trim).mapNotNull {
            // Lines are trimmed first, so indented replies match; any other line is dropped rather
            // than failing the parse.
            when (it) {
                "b true" -> true
                "b false" -> false
                else -> null
            }
        }.toList()

    /** `(<true>,)` → true; `(<false>,)` → false; anything else → null. */
    fun parseBoolTuple(reply: String): Boolean? = when {
        // True is checked first, so a reply containing both tuples reads as true; text around the
        // tuple is allowed.
        reply.contains("(<true>,)") -> true
        reply.contains("(<false>,)") -> false
        else -> null
    }

    /**
     * Pull the boolean out of the first line starting with `variant`, expected as
     * `variant boolean <value>`. Null if there isn't one or it doesn't have that shape.
     */
    fun parseVariantBoolean(reply: String): Boolean? {
        // Only the first `variant` line is examined; if it is malformed the result is null even
        // when a later line is well formed.
        val line = reply.lineSequence()
            .map(String::trim)
            .firstOrNull { it.startsWith("variant") } ?: return null
        val tokens = line.split(Regex("\\s+"))
        // e.g. [variant, boolean, true]
        if (tokens.size < 3 || tokens[1] != "boolean") return null
        // Tokens after the value are ignored, so `variant boolean true extra` still gives true.
        return when (tokens[2]) {
            "true" -> true
            "false" -> false
            else -> null
        }
    }

    /**
     * The first non-blank directory of [ldLibraryPath] (split on [separator]) whose
     * libatk-wrapper.so passes [exists], without its trailing slash. Null when none qualifies.
     */
    fun findWrapperPath(ldLibraryPath: String?, separator: Char, exists: (String) -> Boolean): String? =
        ldLibraryPath.orEmpty().split(separator).filter { it.isNotBlank() }
            .firstNotNullOfOrNull { dir ->
                val wrapper = "${dir.trimEnd('/')}/libatk-wrapper.so"
                // A null path splits to one blank entry and yields null. For "/opt/lib//" this
                // checks "/opt/lib/libatk-wrapper.so" and returns "/opt/lib".
                if (exists(wrapper)) dir.trimEnd('/') else null
            }
}

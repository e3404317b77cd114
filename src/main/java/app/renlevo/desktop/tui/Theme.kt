/*
 * Turns a color scheme and the terminal's detected capabilities into Lanterna colors, icon strings
 * and box-drawing characters for the text UI. Theme.create picks a ColorMode and whether glyphs
 * must be ASCII from an explicit mode string, NO_COLOR, TERM, COLORTERM and the locale variables.
 * The constructor then builds a nested Palette from the same depth and scheme. Each color method
 * passes a packed 0xRRGGBB integer through a converter that yields the terminal default under
 * MONO, a fixed ANSI color for terminal schemes or ANSI_16, exact RGB under true color, and the
 * nearest 256-color index otherwise. withScheme builds a new Theme rather than changing this one.
 */
package app.renlevo.desktop.tui

import com.googlecode.lanterna.TextColor

/**
 * asciiOnly controls only the glyph and box-character methods; colorDepth and scheme decide every
 * color result.
 */
class Theme(
    val colorDepth: ColorMode,
    private val asciiOnly: Boolean = false,
    val scheme: TuiPalette = TuiPalette.Default,
) {

    enum class ColorMode { TRUE_COLOR, INDEXED_256, ANSI_16, MONO }

    /**
     * Built once from this Theme's depth and scheme, so a scheme change needs a new Theme through
     * withScheme to reach the palette.
     */
    val palette: Palette = Palette(colorDepth, scheme)

    fun isAsciiOnly(): Boolean = asciiOnly

    fun withScheme(newScheme: TuiPalette): Theme =
        Theme(colorDepth, asciiOnly, newScheme)

    /**
     * A terminal scheme uses the fixed ANSI fallbacks even when the terminal supports true color.
     */
    private val isAnsiOnly: Boolean
        get() = scheme.isTerminal || colorDepth == ColorMode.ANSI_16

    /**
     * MONO is checked first, so a terminal scheme under MONO still gets the default color.
     * Example: 0x7AA2F7 under TRUE_COLOR becomes RGB(122, 162, 247).
     */
    private fun toTextColor(rgbInt: Int, ansiFallback: TextColor): TextColor =
        when {
            colorDepth == ColorMode.MONO -> TextColor.ANSI.DEFAULT
            isAnsiOnly -> ansiFallback
            colorDepth == ColorMode.TRUE_COLOR ->
                TextColor.RGB((rgbInt shr 16) and 0xFF, (rgbInt shr 8) and 0xFF, rgbInt and 0xFF)
            else -> TextColor.Indexed.fromRGB((rgbInt shr 16) and 0xFF, (rgbInt shr 8) and 0xFF, rgbInt and 0xFF)
        }

    fun playIcon(): String = if (asciiOnly) ">" else "▶"
    fun pauseIcon(): String = if (asciiOnly) "=" else "‖"
    fun pointerIcon(): String = if (asciiOnly) "*" else "▸"
    fun truncationIcon(): String = if (asciiOnly) "~" else "…"
    fun heartIcon(): String = if (asciiOnly) "*" else "♥"
    fun downIcon(): String = if (asciiOnly) "v" else "↓"
    fun shuffleIcon(): String = if (asciiOnly) "><" else "⇄"
    fun repeatIcon(): String = if (asciiOnly) "o" else "↻"
    fun explicitIcon(): String = "E"
    fun starIcon(): String = if (asciiOnly) "*" else "★"
    fun emptyStarIcon(): String = if (asciiOnly) "." else "☆"
    fun diamondIcon(): String = if (asciiOnly) "@" else "◈"
    fun sleepIcon(): String = if (asciiOnly) "z" else "☾"
    fun arrowIcon(): String = if (asciiOnly) "->" else "→"
    fun dotsIcon(): String = if (asciiOnly) ".." else "…"

    /**
     * A scheme without a foreground returns the terminal default without consulting the color
     * depth.
     */
    fun foregroundColor(): TextColor {
        val hex = scheme.foreground ?: return TextColor.ANSI.DEFAULT
        return toTextColor(hex, TextColor.ANSI.DEFAULT)
    }

    // Muted text for custom schemes; falls back to the foreground when the scheme has no muted color.
    fun mutedTextColor(): TextColor {
        // Unlike secondaryTextColor, a missing darkForeground here falls back to the foreground
        // color instead of the terminal default.
        if (scheme === TuiPalette.Default || isAnsiOnly) return TextColor.ANSI.DEFAULT
        val darkForeground = scheme.darkForeground ?: return foregroundColor()
        return toTextColor(darkForeground, TextColor.ANSI.BLACK_BRIGHT)
    }

    fun backgroundColor(): TextColor {
        val hex = scheme.background ?: return TextColor.ANSI.DEFAULT
        return toTextColor(hex, TextColor.ANSI.DEFAULT)
    }

    /**
     * Each named shade is a fixed point on the accent gradient, where 0 is the accent and 1 is the
     * accent end. Highlight, vivid and focus are all 1.0.
     */
    fun highlightColor(): TextColor = interpolateColor(1.0f)
    fun shadowColor(): TextColor = interpolateColor(0.0f)
    fun dimmedColor(): TextColor = interpolateColor(0.35f)
    fun softColor(): TextColor = interpolateColor(0.6f)
    fun vividColor(): TextColor = interpolateColor(1.0f)

    /**
     * Under MONO this returns the foreground color. The Default scheme, ANSI-only mode and a
     * missing darkForeground all give the terminal default.
     */
    fun secondaryTextColor(): TextColor {
        if (isMonochrome) return foregroundColor()
        if (scheme === TuiPalette.Default || isAnsiOnly) return TextColor.ANSI.DEFAULT
        val darkForeground = scheme.darkForeground
            ?: return TextColor.ANSI.DEFAULT
        return toTextColor(darkForeground, TextColor.ANSI.BLACK_BRIGHT)
    }

    /**
     * Unlike secondaryTextColor, this does not skip the Default scheme. It uses 0x565F89 when
     * darkForeground is absent and BLACK_BRIGHT in ANSI-only mode.
     */
    fun placeholderColor(): TextColor =
        if (isMonochrome) foregroundColor()
        else toTextColor(scheme.darkForeground ?: 0x565F89, TextColor.ANSI.BLACK_BRIGHT)

    /**
     * Moves the darker background 45% toward the accent. Red comes from the accent alone; green
     * and blue come from the average of accent and accent end. Example: red channel 26 toward 122
     * gives 26 + 96 × 0.45 = 69.2, truncated to 69.
     */
    fun gridColor(): TextColor {
        if (isAnsiOnly || isMonochrome) return foregroundColor()
        val blend = 0.45f
        val bg = scheme.darkerBackground ?: 0x1A1B26
        val accent1 = scheme.accent
        val accent2 = scheme.accentEnd ?: accent1
        val rr = lerpChannel((bg shr 16) and 0xFF, (accent1 shr 16) and 0xFF, blend)
        val gg = lerpChannel((bg shr 8) and 0xFF, (((accent1 shr 8) and 0xFF) + ((accent2 shr 8) and 0xFF)) / 2, blend)
        val bb = lerpChannel(bg and 0xFF, ((accent1 and 0xFF) + (accent2 and 0xFF)) / 2, blend)
        return toTextColor((rr shl 16) or (gg shl 8) or bb, TextColor.ANSI.DEFAULT)
    }

    /**
     * t is clamped to 0..1. Without an accentEnd, the gradient ends at the accent lightened 35%
     * toward the bright foreground. The ANSI fallback is RED below 0.5 and YELLOW from 0.5 up, so
     * dimmedColor (0.35) falls back to red.
     */
    fun interpolateColor(t: Float): TextColor {
        val clamped = t.coerceIn(0f, 1f)
        val startColor = scheme.accent
        val stopColor = scheme.accentEnd ?: blendWithScheme(startColor)
        val fromR = (startColor shr 16) and 0xFF
        val fromG = (startColor shr 8) and 0xFF
        val fromB = startColor and 0xFF
        val toR = (stopColor shr 16) and 0xFF
        val toG = (stopColor shr 8) and 0xFF
        val toB = stopColor and 0xFF
        return toTextColor(
            (lerpChannel(fromR, toR, clamped) shl 16) or
                    (lerpChannel(fromG, toG, clamped) shl 8) or
                    lerpChannel(fromB, toB, clamped),
            if (clamped < 0.5f) TextColor.ANSI.RED else TextColor.ANSI.YELLOW
        )
    }

    /**
     * Moves each channel 35% toward brightForeground, or toward white when it is absent. Example:
     * channel 0 toward 255 gives 89.25, truncated to 89.
     */
    private fun blendWithScheme(baseColor: Int): Int {
        val bright = scheme.brightForeground ?: 0xFFFFFF
        return (lerpChannel((baseColor shr 16) and 0xFF, (bright shr 16) and 0xFF, 0.35f) shl 16) or
                (lerpChannel((baseColor shr 8) and 0xFF, (bright shr 8) and 0xFF, 0.35f) shl 8) or
                lerpChannel(baseColor and 0xFF, bright and 0xFF, 0.35f)
    }

    /**
     * toInt truncates toward zero and the result is clamped to 0..255. Example: from 200 to 100 at
     * t = 0.5 gives 150.
     */
    private fun lerpChannel(from: Int, to: Int, t: Float): Int =
        (from + ((to - from) * t)).toInt().coerceIn(0, 255)

    val isMonochrome: Boolean get() = colorDepth == ColorMode.MONO

    /**
     * MONO forces these ASCII fill characters even on a UTF-8 terminal, unlike the icon methods,
     * which look only at asciiOnly.
     */
    fun fullBlockChar(): Char = if (isMonochrome || asciiOnly) '#' else '█'
    fun shadeBlockChar(): Char = if (isMonochrome || asciiOnly) '-' else '░'

    /**
     * Reads scheme.muted rather than darkForeground and falls back to yellow on ANSI-only output.
     */
    fun progressColor(): TextColor {
        val control = scheme.muted
        return toTextColor(control ?: 0x8A5517, TextColor.ANSI.YELLOW)
    }

    fun focusColor(): TextColor = interpolateColor(1.0f)

    data class BoxParts(
        val topLeft: Char,
        val topRight: Char,
        val bottomLeft: Char,
        val bottomRight: Char,
        val horizontal: Char,
        val vertical: Char,
    )

    /**
     * asciiOnly is checked before focus, so focused and unfocused boxes look identical in ASCII.
     * Otherwise, focused boxes use heavy lines and unfocused ones use rounded light lines.
     */
    fun boxStyle(focused: Boolean): BoxParts =
        when {
            asciiOnly -> BoxParts('+', '+', '+', '+', '-', '|')
            focused -> BoxParts('┏', '┓', '┗', '┛', '━', '┃')
            else -> BoxParts('╭', '╮', '╰', '╯', '─', '│')
        }

    companion object {
        /**
         * An explicit colorMode wins, then a non-empty NO_COLOR, then TERM/COLORTERM detection. An
         * unrecognized mode string falls through silently to the later checks. asciiOnly comes
         * from the locale on every path.
         */
        fun create(
            colorMode: String? = null,
            scheme: TuiPalette = TuiPalette.Default,
        ): Theme {
            val utf8 = isUtf8Locale()
            if (colorMode != null) {
                val mode = when (colorMode.lowercase()) {
                    "truecolor", "rgb", "24bit" -> ColorMode.TRUE_COLOR
                    "256", "indexed" -> ColorMode.INDEXED_256
                    "16", "ansi" -> ColorMode.ANSI_16
                    "mono", "off", "none" -> ColorMode.MONO
                    else -> null
                }
                if (mode != null) return Theme(mode, asciiOnly = !utf8, scheme = scheme)
            }

            val noColor = System.getenv("NO_COLOR")
            if (!noColor.isNullOrEmpty()) return Theme(ColorMode.MONO, asciiOnly = !utf8, scheme = scheme)

            val term = System.getenv("TERM") ?: ""
            val colorTerm = System.getenv("COLORTERM") ?: ""

            return Theme(detectColorDepth(term, colorTerm), asciiOnly = !utf8, scheme = scheme)
        }

        /**
         * Takes the first set, non-blank value among LC_ALL, LC_CTYPE and LANG. It lowercases the
         * value and strips hyphens, so "en_US.UTF-8" and "C.utf8" both match. With no locale set,
         * glyphs become ASCII.
         */
        private fun isUtf8Locale(): Boolean {
            val locale = sequenceOf("LC_ALL", "LC_CTYPE", "LANG")
                .mapNotNull(::readEnv)
                .firstOrNull { it.isNotBlank() }
                ?: return false
            return locale.lowercase().replace("-", "").contains("utf8")
        }

        private fun readEnv(name: String): String? = System.getenv(name)

        /**
         * An empty TERM or "dumb" is checked before COLORTERM, so COLORTERM=truecolor with an
         * empty TERM still gives MONO. Example: "xterm-256color" gives INDEXED_256, and an
         * unlisted "screen" also gives INDEXED_256 through the default branch.
         */
        fun detectColorDepth(term: String, colorTerm: String): ColorMode {
            val lowerTerm = term.lowercase()
            val lowerColorTerm = colorTerm.lowercase()
            return when {
                lowerTerm.isEmpty() || lowerTerm == "dumb" -> ColorMode.MONO
                lowerColorTerm == "truecolor" || lowerColorTerm == "24bit" -> ColorMode.TRUE_COLOR
                "direct" in lowerTerm || "truecolor" in lowerTerm -> ColorMode.TRUE_COLOR
                "256" in lowerTerm -> ColorMode.INDEXED_256
                // A listed name must match exactly or be followed by "-" or ".", so "vt100-am"
                // gives ANSI_16 but "linuxfoo" does not.
                listOf("linux", "vt52", "vt100", "vt102", "vt220", "vt320", "ansi", "cons25", "wsvt25")
                    .any { lowerTerm == it || lowerTerm.startsWith("$it-") || lowerTerm.startsWith("$it.") } ->
                    ColorMode.ANSI_16
                else -> ColorMode.INDEXED_256
            }
        }
    }

    /**
     * Uses the same depth and terminal-scheme rules as Theme.toTextColor, with fixed hex defaults
     * for scheme colors that may be absent.
     */
    class Palette(private val colorDepth: ColorMode, private val scheme: TuiPalette) {
        private fun toColor(r: Int, g: Int, b: Int, ansiFallback: TextColor): TextColor {
            return when {
                colorDepth == ColorMode.MONO -> TextColor.ANSI.DEFAULT
                scheme.isTerminal || colorDepth == ColorMode.ANSI_16 -> ansiFallback
                colorDepth == ColorMode.TRUE_COLOR -> TextColor.RGB(r, g, b)
                else -> TextColor.Indexed.fromRGB(r, g, b)
            }
        }

        private fun toColor(hex: Int, ansiFallback: TextColor): TextColor =
            toColor((hex shr 16) and 0xFF, (hex shr 8) and 0xFF, hex and 0xFF, ansiFallback)

        /**
         * surfaceColor and blackColor read the same field and default. They differ only in their
         * ANSI fallback, DEFAULT versus BLACK.
         */
        fun surfaceColor(): TextColor {
            val control = scheme.darkerBackground
            return toColor(control ?: 0x1A1B26, TextColor.ANSI.DEFAULT)
        }

        fun panelColor(): TextColor {
            val control = scheme.lighterBackground
            return toColor(control ?: 0x24283B, TextColor.ANSI.DEFAULT)
        }

        fun trackColor(): TextColor {
            val control = scheme.brightForeground
            return toColor(control ?: 0xC0CAF5, TextColor.ANSI.DEFAULT)
        }

        fun shadowColor(): TextColor {
            val fillFallback = scheme.darkForeground
            return toColor(fillFallback ?: 0x565F89, TextColor.ANSI.BLACK_BRIGHT)
        }

        fun blueColor(): TextColor = toColor(scheme.blue, TextColor.ANSI.BLUE)
        fun greenColor(): TextColor = toColor(scheme.green, TextColor.ANSI.GREEN)
        fun redColor(): TextColor = toColor(scheme.red, TextColor.ANSI.RED)

        fun blackColor(): TextColor {
            val control = scheme.darkerBackground
            return toColor(control ?: 0x1A1B26, TextColor.ANSI.BLACK)
        }

        /**
         * Looks only at the depth, so it can return true for a terminal scheme whose colors still
         * resolve to ANSI fallbacks.
         */
        fun hasRichColor(): Boolean =
            colorDepth == ColorMode.TRUE_COLOR || colorDepth == ColorMode.INDEXED_256

        /**
         * A two-segment gradient: blue to brightMagenta over 0..0.5, then brightMagenta to
         * brightCyan over 0.5..1. localT rescales each half to 0..1, so t = 0.75 lands midway
         * between magenta and cyan. The ANSI fallback switches at thirds (0.34, 0.67) instead of
         * at 0.5.
         */
        fun gradientColor(t: Float): TextColor {
            val clamped = t.coerceIn(0f, 1f)
            val first: IntArray
            val second: IntArray
            val localT: Float
            if (clamped < 0.5f) {
                first = splitRgb(scheme.blue)
                second = splitRgb(scheme.brightMagenta)
                localT = clamped * 2f
            } else {
                first = splitRgb(scheme.brightMagenta)
                second = splitRgb(scheme.brightCyan)
                localT = (clamped - 0.5f) * 2f
            }
            val fallbackColor = when {
                clamped < 0.34f -> TextColor.ANSI.BLUE
                clamped < 0.67f -> TextColor.ANSI.MAGENTA
                else -> TextColor.ANSI.CYAN
            }
            return toColor(
                lerpChannel(first[0], second[0], localT),
                lerpChannel(first[1], second[1], localT),
                lerpChannel(first[2], second[2], localT),
                fallbackColor,
            )
        }

        private fun splitRgb(hex: Int): IntArray = intArrayOf(
            (hex shr 16) and 0xFF,
            (hex shr 8) and 0xFF,
            hex and 0xFF,
        )

        private fun lerpChannel(from: Int, to: Int, t: Float): Int =
            (from + ((to - from) * t)).toInt().coerceIn(0, 255)
    }
}

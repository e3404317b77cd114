/*
 * Builds and drives a terminal sign-in screen: a bordered card with a brand header, an editable
 * connection form and a status line, painted onto a Canvas with Lanterna types. ConnectForm owns
 * the form values, the index of the focused row and a ConnectState. handleKey turns keystrokes
 * into edits, focus moves or a ConnectOutcome. A connect request switches the state to connecting,
 * and keys other than quit are then ignored until finishConnect or failConnect is called.
 * advanceAnimation, fed the current time, moves from success through the wipe back to editing,
 * while draw rebuilds the focusable and drawable rows from state, measures them, and has
 * WelcomeLayout.planLayout choose a header style and a roomy or compact card that fits.
 */
package app.renlevo.desktop.tui

import app.renlevo.desktop.PairingFormState
import com.googlecode.lanterna.TerminalPosition
import com.googlecode.lanterna.TextColor
import com.googlecode.lanterna.input.KeyStroke
import com.googlecode.lanterna.input.KeyType
import java.awt.Color
import java.awt.image.BufferedImage
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.math.sin

/**
 * Admin-style welcome screen — a centred card with the RenleVo brand header, a vertical
 * connect form (with collapsible Advanced sections) and a connect button. One row is focused
 * at a time. Advanced options (extra headers, client certificates) are collapsed by default;
 * Enter/Space toggles them open.
 *
 * While connecting, the status row shows an animated waveform; on success it shows a settled
 * bar and the connected host, then the card wipes away.
 */
object WelcomeScreen {
    /** Footer line of the card; the compact card keeps it on one centred row. */
    private const val PRIVACY_HINT = "Your credentials stay on this computer and are never sent anywhere except your own server."

    /**
     * Grids built by renderLogo, keyed by column count and colour mode. Only successful renders
     * are stored, so a failed render is tried again on the next call. Two callers racing on a
     * missing key may both render, and the later write replaces the earlier one.
     */
    private val renderCache = ConcurrentHashMap<String, ArtworkCache.ArtGrid>()

    /** The bundled RenleVo mark, loaded once; null when the resource is missing or can't be decoded. */
    private val logoImage: BufferedImage? by lazy { loadLogo() }

    /**
     * The RenleVo mark rendered as a `cols`-wide cell grid, cached per size and colour mode.
     * Null for ASCII themes, colour modes other than true colour and 256 colours, or when the
     * mark can't be loaded or rendered.
     */
    fun renderLogo(cols: Int, theme: Theme): ArtworkCache.ArtGrid? {
        // With no width or an ASCII-only theme there is no artwork, so draw's hasLogo probe is
        // false and planLayout never offers the logo header styles.
        if (cols <= 0 || theme.isAsciiOnly()) return null
        if (theme.colorDepth != Theme.ColorMode.TRUE_COLOR &&
            theme.colorDepth != Theme.ColorMode.INDEXED_256
        ) return null
        // Keyed by the theme's colour mode too, so a grid rendered for one mode is never reused in another.
        val key = "$cols@${theme.colorDepth}"
        // A cache hit returns before the image is touched, so repeated frames at the same size
        // cost one map lookup.
        renderCache[key]?.let { return it }
        // The lazy delegate keeps a null result too, so a missing or undecodable resource is
        // looked up only once.
        val src = logoImage ?: return null
        // Any exception from cropping, compositing or ArtworkCache.render becomes null here, and
        // nothing is cached for that key.
        val grid = runCatching {
            // Trims the transparent margin so the mark, not empty padding, fills the rendered
            // grid.
            val bounds = findContentBounds(src)
            // Bounds are [minX, minY, maxX, maxY) with exclusive ends, so width and height are
            // plain differences; [20, 8, 64, 52] crops a 44 by 44 region starting at (20, 8).
            val cropped = src.getSubimage(
                bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]
            )
            // The cropped mark is drawn over an opaque RGB image, so the renderer receives no
            // alpha channel and transparent areas take the backdrop colour.
            val opaque = BufferedImage(cropped.width, cropped.height, BufferedImage.TYPE_INT_RGB)
            val g = opaque.createGraphics()
            g.color = Color(26, 27, 38) // #1A1B26 backdrop behind the transparent mark
            g.fillRect(0, 0, opaque.width, opaque.height)
            g.drawImage(cropped, 0, 0, null)
            // Releases the Graphics2D once the two drawing calls are done.
            g.dispose()
            // Requests a grid sized from cols * 2 and cols; the LOGO_BESIDE layout budgets cols *
            // 2 columns for the logo.
            ArtworkCache.render(opaque, cols * 2, cols, theme)
        }.getOrNull() ?: return null
        // Stored only after a successful render.
        renderCache[key] = grid
        return grid
    }

    /**
     * Bounds `[minX, minY, maxX, maxY)` of the pixels with alpha above 8, sampled every 4 px and
     * padded by 4. An image without alpha, or one where nothing is found, returns whole.
     */
    private fun findContentBounds(img: BufferedImage): IntArray {
        // An image without an alpha channel has no transparent margin to trim.
        if (!img.colorModel.hasAlpha()) return intArrayOf(0, 0, img.width, img.height)
        val threshold = 8
        val step = 4
        // Minimums start at the far edge and maximums at 0, so the first opaque sample sets all
        // four.
        var minX = img.width
        var minY = img.height
        var maxX = 0
        var maxY = 0
        var y = 0
        // Samples every fourth row and column: a 100 by 100 image is tested at 0, 4, ..., 96 on
        // each axis, so edges are located to within four pixels.
        while (y < img.height) {
            var x = 0
            while (x < img.width) {
                // The unsigned shift isolates the alpha byte of the ARGB int as 0..255; a signed
                // shift would make fully opaque pixels negative.
                if (img.getRGB(x, y) ushr 24 > threshold) {
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                }
                x += step
            }
            y += step
        }
        // If no sample passes, minX stays at the width and maxX at 0, so this test returns the
        // whole image. A mark found in only one sampled column or row also lands here, because a
        // zero-width or zero-height crop is impossible.
        if (maxX <= minX || maxY <= minY) return intArrayOf(0, 0, img.width, img.height)
        val pad = step
        // Extends the far edges by one step to cover the pixels after the last hit, clipped to the
        // image: hits spanning x 20..60 in a 100-wide image give 20 and 64.
        return intArrayOf(minX, minY, minOf(maxX + pad, img.width), minOf(maxY + pad, img.height))
    }

    /**
     * Bar heights for the connect spinner: two summed sines so bars move at different rates
     * and phases; values range [1, [maxHeight]] and change as [tick] advances.
     */
    fun waveHeights(tick: Int, bars: Int = 7, maxHeight: Int = 8): List<Int> {
        // Presized to the bar count, since exactly one height is added per bar.
        val out = ArrayList<Int>(bars)
        for (i in 0 until bars) {
            // Time advances the phase by 0.55 radians per tick, and each bar starts 0.9 radians
            // after the one before it.
            val a = tick * 0.55 + i * 0.9
            // The weights 0.65 and 0.35 sum to 1, so v stays within [-1, 1]. The second term runs
            // 1.7 times faster and is shifted by the bar index, which keeps neighbouring bars out
            // of step.
            val v = 0.65 * sin(a) + 0.35 * sin(a * 1.7 + i)
            // Maps v onto [0, 1], scales it to [0, maxHeight - 1], truncates and adds 1. At tick
            // 0, bar 0 has v = 0, giving 1 + (0.5 * 7).toInt() = 4 with the default height of 8.
            val h = 1 + ((0.5 + 0.5 * v) * (maxHeight - 1)).toInt()
            // Keeps the result in range against floating-point edge values; maxHeight must be at
            // least 1, or coerceIn throws.
            out.add(h.coerceIn(1, maxHeight))
        }
        return out
    }

    /**
     * Glyph for a bar level 1..8: the eighth-block ramp, or an ASCII ramp
     * (. : - = + * # %) when [legacy]. Out-of-range levels clamp to the ends.
     */
    fun blockChar(level: Int, legacy: Boolean): Char {
        // Both ramps hold eight glyphs, so a level maps to the same index whichever ramp is used.
        val blocksRamp = "\u2581\u2582\u2583\u2584\u2585\u2586\u2587\u2588"
        val shadeRamp = ".:-=+*#%"
        val ramp = if (legacy) shadeRamp else blocksRamp
        // Level 1 gives index 0 and level 8 gives index 7; levels of 0 or below take the first
        // glyph, 9 and above the last.
        return ramp[(level - 1).coerceIn(0, ramp.length - 1)]
    }

    /** The bundled RenleVo mark PNG, or null when it can't be read. */
    private fun loadLogo(): BufferedImage? = runCatching {
        // The path is resolved from the classpath root. A missing resource yields a null stream
        // and so null without reading, use closes the stream, ImageIO.read gives null when no
        // reader recognises the data, and any thrown exception is turned into null by runCatching.
        WelcomeScreen::class.java.getResourceAsStream("/renlevo-logo.png")?.use {
            ImageIO.read(it)
        }
    }.getOrNull()

    /**
     * Block-letter font for the wordmark: each glyph is six strings of '#' and spaces, which
     * drawWordmark later turns into fill characters.
     */
    object WordmarkFont {
        // Glyph widths differ ('i' and 'l' are 1 column, 't' is 4, the rest 5), but all rows of
        // one glyph share a width, so the composed rows stay aligned.
        private val glyphs: Map<Char, List<String>> = mapOf(
            'N' to listOf("#   #", "##  #", "# # #", "#  ##", "#   #", "#   #"),
            'a' to listOf("     ", " ### ", "    #", " ####", "#   #", " ####"),
            'v' to listOf("     ", "#   #", "#   #", "#   #", " # # ", "  #  "),
            'i' to listOf("#", " ", "#", "#", "#", "#"),
            'B' to listOf("#### ", "#   #", "#### ", "#   #", "#   #", "#### "),
            'e' to listOf("     ", " ### ", "#   #", "#####", "#    ", " ####"),
            't' to listOf(" #  ", "####", " #  ", " #  ", " #  ", "  ##"),
            'R' to listOf("#### ", "#   #", "#### ", "# #  ", "#  # ", "#   #"),
            'n' to listOf("     ", "#### ", "#   #", "#   #", "#   #", "#   #"),
            'l' to listOf("#", "#", "#", "#", "#", "#"),
            'V' to listOf("#   #", "#   #", "#   #", "#   #", " # # ", "  #  "),
            'o' to listOf("     ", " ### ", "#   #", "#   #", "#   #", " ### ")
        )

        /** Glyphs composed once — the wordmark never changes. */
        private val wordmarkLines: List<String> by lazy { buildWordmark() }

        // Glyphs are joined with one blank column. Every glyph has 6 rows, and each row of a glyph
        // has the same width. "RenleVo" is 5+5+5+1+5+5+5 = 31 columns plus 6 gaps, or 37
        // columns; the layout code reserves 42 for it.
        fun renderLines(text: String): List<String> {
            // Six rows, matching every glyph in the table and the 6-row wordmark height that
            // drawHeader and planLayout assume.
            val glyphRows = 6
            val lines = MutableList(glyphRows) { StringBuilder() }
            for (i in text.indices) {
                // A character without a glyph, including a space, is drawn with the one-column 'i'
                // glyph rather than skipped.
                val g = glyphs[text[i]] ?: glyphs.getValue('i')
                for (r in 0 until lines.size) {
                    // The gap goes before every glyph except the first, so rows have no trailing
                    // space; empty text gives six empty strings.
                    if (i > 0) lines[r].append(' ')
                    lines[r].append(g[r])
                }
            }
            return lines.map { it.toString() }
        }

        // Returns the one lazily built list, so every caller shares the same instance.
        fun getWordmarkRows(): List<String> = wordmarkLines

        private fun buildWordmark(): List<String> = renderLines("RenleVo")
    }

    /**
     * One sign-in form: its values, which row has focus, and the connect status. animated chooses
     * between timed animations and immediate state changes with flat bars; theme supplies the
     * colours and glyph sets used when drawing.
     */
    class ConnectForm(
        private val theme: Theme,
        private val animated: Boolean
    ) {
        // ── form state ────────────────────────────────────────────────────────────
        private var url = ""
        private var localUrl = ""
        private var user = ""
        private var password = ""
        private var useApiKey = false
        private var apiKey = ""
        private var headersOpen = false
        private var certOpen = false
        /**
         * Header pairs in entry order. Index i belongs to HeaderKeyRow(i), HeaderValueRow(i) and
         * RemoveHeaderRow(i), so removing a pair shifts every later index down by one.
         */
        private val headers = mutableListOf<PairingFormState.HeaderRow>()
        private var certPath = ""
        private var certPassword = ""

        // ── navigation ────────────────────────────────────────────────────────────
        private var selectedIndex = 0

        /**
         * Starts in editing and changes only through startConnect, finishConnect, failConnect,
         * reset and advanceAnimation.
         */
        var state: ConnectState = ConnectState.EditingState
            private set

        /**
         * The order here is the on-screen and Tab order. Ids are the keys fieldValue and
         * setFieldValue switch on; the password is masked, and only the local URL has helper text,
         * which the status row shows while that field is focused.
         */
        private val baseFields = listOf(
            FormRow.FieldRow("url", "Server URL", "http://your-ip-address:4533", false, null),
            FormRow.FieldRow("local", "Local network URL (optional)", "http://192.168.x.x:4533", false, "Add your server's home-network address to play faster at home. RenleVo uses it on your own network and switches to the URL above when you are away."),
            FormRow.FieldRow("user", "Username", "Your Navidrome username", false, null),
            FormRow.FieldRow("password", "Password", "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022", true, null)
        )

        /**
         * Takes the place of username and password when useApiKey is set, and is masked like the
         * password.
         */
        private val apiKeyField = FormRow.FieldRow("apiKey", "API key", "Your Navidrome API key", true, null)

        /**
         * The ids "headers" and "cert" are what setDisclosure and activateRow test to decide which
         * section a toggle controls.
         */
        private val headersToggle = FormRow.DisclosureRow("headers", "Advanced (custom HTTP headers)")

        private val certToggle = FormRow.DisclosureRow("cert", "Client certificate (mTLS)")

        /**
         * Its value is trimmed by toServerProfile, and left null there when blank.
         */
        private val certPathField = FormRow.FieldRow("certPath", "Certificate file (.p12 or .pfx)", "/home/you/renlevo-client.p12", false, null)

        private val certPasswordField = FormRow.FieldRow("certPassword", "Certificate password", "Password for the .p12 file", true, null)

        // ── computed row list ─────────────────────────────────────────────────────
        private fun getFields(): List<FormRow.FieldRow> {
            // take(2) keeps the two URL fields, so API-key mode has three fields and password mode
            // four; every row after them moves by one index when the mode flips.
            return if (useApiKey) baseFields.take(2).plus(apiKeyField) else baseFields
        }

        /**
         * Covers connecting and both success phases; a failed attempt is not active, so the form
         * can be edited and resubmitted.
         */
        val isConnectionActive: Boolean
            get() = state is ConnectState.ConnectingState ||
                    state is ConnectState.SucceededState ||
                    state is ConnectState.WipingState

        /** True while neither editing nor showing a failure, i.e. connecting or playing the success animation. */
        val isStatusView: Boolean
            get() = state !is ConnectState.FailedState && state !is ConnectState.EditingState

        /**
         * Focus order, rebuilt from current state on every call so it always matches what is open.
         * With password sign-in, headers open holding one pair and the certificate section closed:
         * 0-3 fields, 4 sign-in switch, 5 headers toggle, 6 key, 7 value, 8 remove, 9 Add header,
         * 10 certificate toggle, 11 Connect. ConnectRow is always present, so the list is never
         * empty.
         */
        fun buildRows(): List<FormRow> {
            val rows = mutableListOf<FormRow>()
            rows.addAll(getFields())
            rows.add(FormRow.SignInMethodRow)
            rows.add(headersToggle)
            if (headersOpen) {
                headers.indices.forEach {
                    rows.add(FormRow.HeaderKeyRow(it))
                    rows.add(FormRow.HeaderValueRow(it))
                    rows.add(FormRow.RemoveHeaderRow(it))
                }
                rows.add(FormRow.AddHeaderRow)
            }
            rows.add(certToggle)
            if (certOpen) {
                rows.add(certPathField)
                rows.add(certPasswordField)
            }
            rows.add(FormRow.ConnectRow)
            return rows
        }

        // ── helpers ───────────────────────────────────────────────────────────────
        fun selectedRow(): FormRow {
            // The stored index can point past the end after a section closes; clamping reads the
            // nearest valid row without changing the stored index.
            val rows = buildRows()
            return rows[selectedIndex.coerceIn(0, rows.lastIndex)]
        }

        fun toServerProfile(): PairingFormState {
            // Headers are copied into a new list, and the certificate path is trimmed and becomes
            // null when blank, while the other strings pass through as typed. The password is
            // included even in API-key mode, and the API key in password mode.
            return PairingFormState(
                serverUrl = url,
                localUrl = localUrl,
                username = user,
                password = password,
                usesApiKey = useApiKey,
                apiKey = apiKey,
                customHeaders = headers.toList(),
                clientCertificatePath = certPath.trim().takeIf { it.isNotEmpty() },
                clientCertificatePassword = certPassword
            )
        }

        /**
         * Unknown field ids and rows without text give "", as does a header index no longer in the
         * list.
         */
        fun fieldValue(row: FormRow): String = when (row) {
            is FormRow.FieldRow -> when (row.id) {
                "url" -> url; "user" -> user; "local" -> localUrl; "password" -> password
                "apiKey" -> apiKey
                "certPath" -> certPath; "certPassword" -> certPassword
                else -> ""
            }
            is FormRow.HeaderKeyRow -> headers.getOrNull(row.index)?.key ?: ""
            is FormRow.HeaderValueRow -> headers.getOrNull(row.index)?.value ?: ""
            else -> ""
        }

        /**
         * Header entries are replaced with a copy carrying the new key or value; an index outside
         * the list is ignored.
         */
        private fun setFieldValue(row: FormRow, text: String) {
            when (row) {
                is FormRow.FieldRow -> when (row.id) {
                    "url" -> url = text
                    "user" -> user = text
                    "local" -> localUrl = text
                    "password" -> password = text
                    "apiKey" -> apiKey = text
                    "certPath" -> certPath = text
                    "certPassword" -> certPassword = text
                    else -> {}
                }
                is FormRow.HeaderKeyRow -> {
                    headers.getOrNull(row.index)?.let { headers[row.index] = it.copy(key = text) }
                }
                is FormRow.HeaderValueRow -> {
                    headers.getOrNull(row.index)?.let { headers[row.index] = it.copy(value = text) }
                }
                else -> {}
            }
        }

        /**
         * Rows that take typed characters, Backspace and Ctrl+U; on every other row a space
         * activates the row instead.
         */
        private fun isTextRow(row: FormRow): Boolean =
            row is FormRow.FieldRow || row is FormRow.HeaderKeyRow || row is FormRow.HeaderValueRow

        // ── animation / state machine ─────────────────────────────────────────────
        fun startConnect(nowMs: Long) {
            // Show just the host so the status line stays short.
            val host = try {
                URI(url.trim()).host
            } catch (_: Throwable) {
                null
            }
            // Falls back from the host to the trimmed URL text and then to a generic phrase, so
            // the status line never names an empty server.
            val label = host?.takeIf { it.isNotBlank() } ?: url.trim().takeIf { it.isNotBlank() } ?: "the server"
            // Connecting makes isStatusView true, so handleKey ignores all but the quit keys until
            // finishConnect or failConnect.
            state = ConnectState.ConnectingState(nowMs, label)
        }

        /** Connect succeeded: show the success flourish, then wipe the card. */
        fun finishConnect(nowMs: Long, server: String, user: String) {
            val host = try {
                // Unlike startConnect, the server text is parsed untrimmed, and it is shown whole
                // when no host is found.
                URI(server).host
            } catch (_: Throwable) {
                null
            }
            val shownServer = host?.takeIf { it.isNotBlank() } ?: server
            // With animation the green success line shows for 700 ms first. Without it the wipe
            // starts backdated by 400 ms, so its timer already reads complete, fadeAmount gives
            // full strength and the next advanceAnimation returns to editing.
            state = if (animated) ConnectState.SucceededState(nowMs, shownServer, user)
            else ConnectState.WipingState(nowMs - 400L, shownServer, user)
        }

        fun failConnect(message: String) {
            // FailedState ends the status view, so keys edit the form again and Enter retries; the
            // message stays in the status row until the next attempt.
            state = ConnectState.FailedState(message)
        }

        /** Clears the form and returns to the editing state. */
        fun reset() {
            // All values, open sections and focus return to their initial state, along with the
            // connect state.
            url = ""; localUrl = ""; user = ""; password = ""
            useApiKey = false; apiKey = ""
            headers.clear(); headersOpen = false
            certOpen = false; certPath = ""; certPassword = ""
            selectedIndex = 0
            state = ConnectState.EditingState
        }

        /** Advances the success animation; returns true on the frame the wipe ends and the form returns. */
        fun advanceAnimation(nowMs: Long): Boolean {
            // Succeeded moves to Wiping after 700 ms, and Wiping to Editing after 400 ms, or at
            // once when not animated. Form values are kept, so editing resumes with the same
            // entries. Any other state is left alone and false is returned.
            when (val s = state) {
                is ConnectState.SucceededState -> {
                    if (nowMs - s.atMs >= 700L) {
                        // The wipe's clock starts at this frame's time, not at atMs + 700, so a
                        // late frame delays the wipe instead of shortening it.
                        state = ConnectState.WipingState(nowMs, s.server, s.user)
                    }
                }
                is ConnectState.WipingState -> {
                    if (!animated || nowMs - s.atMs >= 400L) {
                        state = ConnectState.EditingState
                        // True is returned on this single frame only; the following calls see
                        // EditingState and return false.
                        return true
                    }
                }
                else -> {}
            }
            return false
        }

        /** Share of [maxAlpha] reached by the wipe so far; 0 outside the wiping state. */
        fun fadeAmount(nowMs: Long, maxAlpha: Int): Int {
            // Any state other than Wiping gives 0, so callers can call this on every frame.
            val s = state as? ConnectState.WipingState ?: return 0
            if (!animated) return maxAlpha
            // Linear over 400 ms: with maxAlpha 255, 200 ms in gives 0.5 and (255 * 0.5).toInt() =
            // 127; from 400 ms on the clamp holds it at 255.
            val p = ((nowMs - s.atMs).toFloat() / 400L).coerceIn(0f, 1f)
            return (maxAlpha * p).toInt()
        }

        // ── key handling ──────────────────────────────────────────────────────────
        fun handleKey(keyStroke: KeyStroke, nowMs: Long): ConnectOutcome {
            // Quit keys are checked before the status-view guard, so quitting works while
            // connecting and during the success animation.
            if (keyStroke.keyType === KeyType.EOF) return ConnectOutcome.QuitOutcome
            val ch = keyStroke.character
            // Ctrl+C is recognised from the character with the Ctrl flag, in either letter case.
            if (ch != null && keyStroke.isCtrlDown && (ch == 'c' || ch == 'C'))
                return ConnectOutcome.QuitOutcome

            if (keyStroke.keyType === KeyType.Escape) return ConnectOutcome.QuitOutcome
            // Every other key is dropped while a connection is in progress or finishing.
            if (isStatusView) return ConnectOutcome.NoneOutcome

            val rows = buildRows()
            // The stored index is clamped first, so moves and edits start from a row that still
            // exists after a section has collapsed.
            selectedIndex = selectedIndex.coerceIn(0, rows.lastIndex)
            val row = rows[selectedIndex]

            when (keyStroke.keyType) {
                KeyType.Tab, KeyType.ArrowDown -> {
                    // Wraps around: with 12 rows, Tab from row 11 goes to row 0.
                    selectedIndex = (selectedIndex + 1) % rows.size
                    return ConnectOutcome.NoneOutcome
                }
                KeyType.ReverseTab, KeyType.ArrowUp -> {
                    // rows.size is added before subtracting so the modulo never sees a negative
                    // number: from row 0 of 12, (0 + 12 - 1) % 12 = 11.
                    selectedIndex = (selectedIndex + rows.size - 1) % rows.size
                    return ConnectOutcome.NoneOutcome
                }
                KeyType.Backspace -> {
                    // dropLast on an empty value returns an empty string, so Backspace on an empty
                    // field changes nothing.
                    if (isTextRow(row)) setFieldValue(row, fieldValue(row).dropLast(1))
                    return ConnectOutcome.NoneOutcome
                }
                KeyType.ArrowRight -> {
                    // Arrow keys open and close a section explicitly; Enter and Space toggle it
                    // instead.
                    if (row is FormRow.DisclosureRow) setDisclosure(row, open = true)
                    return ConnectOutcome.NoneOutcome
                }
                KeyType.ArrowLeft -> {
                    if (row is FormRow.DisclosureRow) setDisclosure(row, open = false)
                    return ConnectOutcome.NoneOutcome
                }
                KeyType.Enter -> {
                    return activateRow(row, nowMs)
                }
                KeyType.Character -> {
                    if (ch == null) return ConnectOutcome.NoneOutcome
                    // Ctrl combinations never insert text; the only one acted on is Ctrl+U, which
                    // clears the focused text field.
                    if (keyStroke.isCtrlDown) {
                        if ((ch == 'u' || ch == 'U') && isTextRow(row)) setFieldValue(row, "")
                        return ConnectOutcome.NoneOutcome
                    }
                    if (isTextRow(row)) {
                        // Characters are appended at the end only; there is no cursor movement
                        // inside a value.
                        setFieldValue(row, fieldValue(row) + ch)
                        return ConnectOutcome.NoneOutcome
                    }
                    // On buttons and toggles a space works like Enter; in text fields it has
                    // already been inserted above.
                    if (ch == ' ') {
                        return activateRow(row, nowMs)
                    }
                    return ConnectOutcome.NoneOutcome
                }
                else -> return ConnectOutcome.NoneOutcome
            }
        }

        private fun setDisclosure(row: FormRow.DisclosureRow, open: Boolean) {
            // Any id other than "headers" is treated as the certificate toggle.
            if (row.id == "headers") {
                headersOpen = open
                // Opening an empty headers section adds one blank pair so there is a key field to
                // type into. Closing keeps the pairs, and toServerProfile still includes them.
                if (open && headers.isEmpty()) headers.add(PairingFormState.HeaderRow())
            } else {
                certOpen = open
            }
        }

        private fun activateRow(row: FormRow, nowMs: Long): ConnectOutcome {
            when (row) {
                is FormRow.FieldRow -> {
                    // Enter on the last credential field submits straight away, in either sign-in
                    // mode.
                    if (row.id == "password" || row.id == "apiKey") {
                        return connectNow(nowMs)
                    }
                    // Enter on any other field moves focus down like Tab; the clamp at the end
                    // keeps the index in range.
                    selectedIndex++
                }
                is FormRow.SignInMethodRow -> {
                    useApiKey = !useApiKey
                    // Flipping the mode changes the field count by one, so the switch's new index
                    // is looked up to keep focus on it.
                    selectedIndex = buildRows().indexOf(FormRow.SignInMethodRow)
                }
                is FormRow.DisclosureRow -> {
                    // Inverts whichever section this toggle controls.
                    setDisclosure(row, open = if (row.id == "headers") !headersOpen else !certOpen)
                }
                is FormRow.HeaderKeyRow, is FormRow.HeaderValueRow -> {
                    selectedIndex++
                }
                is FormRow.RemoveHeaderRow -> {
                    // The index is checked so a stale row can neither remove the wrong pair nor
                    // throw.
                    if (row.index in headers.indices) headers.removeAt(row.index)
                    // Moves focus two rows up, to where the removed pair's key stood, which now
                    // holds the next pair's key, or Add header when none followed. With pairs at
                    // 6-8 and 9-11, removing the first from row 8 lands on row 6, now the key of
                    // the former second pair.
                    selectedIndex = (selectedIndex - 2).coerceAtLeast(0)
                }
                is FormRow.AddHeaderRow -> {
                    headers.add(PairingFormState.HeaderRow())
                    // HeaderKeyRow compares by index, so indexOf finds the new pair's key row; Add
                    // header can only be focused while the headers section is open, so that row is
                    // present.
                    selectedIndex = buildRows().indexOf(FormRow.HeaderKeyRow(headers.lastIndex)).coerceAtLeast(0)
                }
                is FormRow.ConnectRow -> {
                    return connectNow(nowMs)
                }
            }
            // One clamp covers every branch that moved the index or removed rows.
            selectedIndex = selectedIndex.coerceIn(0, buildRows().lastIndex)
            return ConnectOutcome.NoneOutcome
        }

        private fun connectNow(nowMs: Long): ConnectOutcome {
            // The state switches before the request is returned, so the form is already in
            // connecting mode when the caller receives the profile.
            startConnect(nowMs)
            return ConnectOutcome.ConnectRequest(toServerProfile())
        }

        // ── card rows ─────────────────────────────────────────────────────────────
        /** The connect form as drawable rows: fields first, then Advanced-options disclosures. */
        fun buildStatusRows(animatedView: Boolean): List<CardRow> {
            // Each field takes a label line and an input line; each header pair takes one line
            // holding key, value and remove button.
            val rows = mutableListOf<CardRow>()
            for (field in getFields()) {
                rows.add(CardRow.LabelRow(field.label))
                rows.add(CardRow.InputRow(field, fieldValue(field), field.placeholder, field.masked))
            }
            // The label names the mode the switch changes to, not the mode in use.
            rows.add(CardRow.ActionRow(FormRow.SignInMethodRow, if (useApiKey) "Sign in with username and password" else "Sign in with an API key"))

            // The compact view drops the blank spacer rows.
            if (!animatedView) rows.add(CardRow.BlankRow)
            rows.add(CardRow.DisclosureToggleRow(headersToggle, headersOpen))
            if (headersOpen) {
                rows.add(CardRow.TextRow("Add HTTP headers sent on every server request. Useful for Cloudflare Access (CF-Access-Client-Id, CF-Access-Client-Secret), Authelia, or basic-auth chains in front of Navidrome."))
                for ((i, header) in headers.withIndex()) {
                    rows.add(CardRow.HeaderPairRow(i, header.key, header.value))
                }
                rows.add(CardRow.ActionRow(FormRow.AddHeaderRow, "Add header"))
            }
            rows.add(CardRow.DisclosureToggleRow(certToggle, certOpen))
            if (certOpen) {
                rows.add(CardRow.TextRow("If your Navidrome is behind mutual TLS (mTLS), import the client certificate it requires. RenleVo will present it on every connection."))
                rows.add(CardRow.LabelRow(certPathField.label))
                rows.add(CardRow.InputRow(certPathField, certPath, certPathField.placeholder, false))
                rows.add(CardRow.LabelRow(certPasswordField.label))
                rows.add(CardRow.InputRow(certPasswordField, certPassword, certPasswordField.placeholder, true))
            }
            // The status line sits below the sections; rowHeight gives it two lines in the roomy
            // card and one in the compact card.
            rows.add(CardRow.StatusRow)
            if (!animatedView) rows.add(CardRow.BlankRow)
            rows.add(CardRow.ConnectButtonRow)
            if (!animatedView) rows.add(CardRow.BlankRow)
            rows.add(CardRow.TextRow(PRIVACY_HINT))
            return rows
        }

        /**
         * Height in screen lines after wrapping; draw uses it both for planning the layout and for
         * limiting the scroll.
         */
        fun totalHeight(rows: List<CardRow>, width: Int, compact: Boolean): Int {
            var total = 0
            for (row in rows) total += rowHeight(row, width, compact)
            return total
        }

        /**
         * Only text and status rows can span several lines. In compact mode the privacy hint
         * counts as one line, because drawRow truncates it there instead of wrapping.
         */
        fun rowHeight(row: CardRow, width: Int, compact: Boolean): Int = when (row) {
            is CardRow.TextRow -> if (compact && row.text == PRIVACY_HINT) 1 else wrapText(row.text, width).size
            is CardRow.StatusRow -> if (compact) 1 else 2
            else -> 1
        }

        /**
         * Draws the card and the key hints. [yOffset] shifts the card down; [onCursor] receives
         * the text cursor of the focused field (relative to the unshifted screen), or null.
         */
        fun draw(canvas: Canvas, screenHeight: Int, yOffset: Int, nowMs: Long, onCursor: (TerminalPosition?) -> Unit) {
            val palette = theme.palette
            val bgColor: TextColor = palette.surfaceColor()
            // On themed palettes the screen paints its own backdrop.
            if (palette.hasRichColor()) canvas.fillRect(0, 0, canvas.width, canvas.height, bgColor)

            // Probes at 8 columns, the smallest logo size planLayout tries; the grid is cached and
            // reused if that size is chosen.
            val hasLogo = renderLogo(8, theme) != null

            // Row heights are measured at cardWidthFor - 2, the same width as rowWidth below
            // (cardWidth - 4 - 2 with cardWidth = cardWidthFor + 4), so measured and drawn
            // wrapping agree.
            val innerWidth = WelcomeLayout.cardWidthFor(canvas.width) - 2
            // Both row sets are measured up front; planLayout decides which one the card uses.
            val formRows = buildStatusRows(false)
            val expandedRows = buildStatusRows(true)
            val layout = WelcomeLayout.planLayout(canvas.width, screenHeight, hasLogo, totalHeight(formRows, innerWidth, false), totalHeight(expandedRows, innerWidth, true))

            val compact = layout.compact
            // The compact card draws the set built without spacer rows.
            val cardRows = if (compact) expandedRows else formRows
            val cardX = layout.cardX
            val cardY = layout.cardY + yOffset
            drawCardFrame(canvas, cardX, cardY, layout.cardWidth, layout.cardHeight, palette)
            val contentX = layout.contentX
            val contentWidth = layout.contentWidth
            // One more column is kept on each side inside the content area; rows are drawn
            // starting at contentX + 1.
            val rowWidth = contentWidth - 2
            val y1 = cardY + 1
            drawHeader(canvas, layout, contentX, contentWidth, y1, palette)
            // The form viewport fills whatever the header left; scroll keeps the selected row visible.
            val viewportTop = y1 + layout.headerRows
            // The card height less the two border lines, the header rows and one further row.
            val viewportRows = layout.cardHeight - 2 - layout.headerRows - 1
            val selectedOffset = selectedRowOffset(cardRows, rowWidth, compact)
            var topRow = 0
            // Scrolls just far enough that the first line of the selected row is the last visible
            // line: with selectedOffset 20 and 15 viewport rows, topRow is 6.
            if (selectedOffset >= viewportRows) topRow = selectedOffset - viewportRows + 1
            // Keeps topRow within 0..(total - viewport), and at 0 whenever the whole form fits.
            val topRow2 = topRow.coerceIn(0, maxOf(totalHeight(cardRows, rowWidth, compact) - viewportRows, 0))

            var cursorPosition: TerminalPosition? = null
            // rowY is relative to the viewport top and starts negative when rows are scrolled off
            // above.
            var rowY = -topRow2
            val selectedForCursor = selectedRow()
            for (row in cardRows) {
                val rowHeight = rowHeight(row, rowWidth, compact)
                val absRowY = viewportTop + rowY
                // Only rows lying wholly inside the viewport are drawn; a row cut by either edge
                // is skipped rather than clipped.
                if (rowY >= 0 && rowY + rowHeight <= viewportRows) {
                    // Only the focused input returns a position, so keeping the last non-null one
                    // keeps that field's cursor.
                    cursorPosition = drawRow(canvas, row, contentX + 1, absRowY, rowWidth, compact, selectedForCursor, nowMs, palette) ?: cursorPosition
                }
                rowY += rowHeight
            }
            val cursorPosition2: TerminalPosition? =
                cursorPosition?.let { TerminalPosition(it.column, it.row - yOffset) }

            onCursor(cursorPosition2)

            // Key hints sit one row below the card.
            val hints: List<Pair<String, String>> = if (state is ConnectState.EditingState || state is ConnectState.FailedState)
                listOf(Pair("Tab", "next"), Pair("Enter", "connect"), Pair("Esc", "quit"))
            else
                listOf(Pair("Esc", "quit"))
            // The hints row is shifted by yOffset like the card. Tab and Enter are listed only
            // while handleKey accepts those keys, that is, while editing or after a failure.
            drawHints(canvas, layout.chipsY + yOffset, hints, palette)
        }

        /**
         * Line offset of the card row holding the focused FormRow, found by adding the heights of
         * the rows before it. The key, value and remove rows of a pair all map to their shared
         * line, and a field maps to its input line rather than its label. Returns 0 when no row
         * matches.
         */
        private fun selectedRowOffset(rows: List<CardRow>, width: Int, compact: Boolean): Int {
            val selected = selectedRow()
            var rowOffset = 0
            for (row in rows) {
                val matches = when (row) {
                    is CardRow.InputRow -> row.row == selected
                    is CardRow.DisclosureToggleRow -> row.row == selected
                    is CardRow.HeaderPairRow -> selected == FormRow.HeaderKeyRow(row.index) || selected == FormRow.HeaderValueRow(row.index) || selected == FormRow.RemoveHeaderRow(row.index)
                    is CardRow.ActionRow -> row.row == selected
                    is CardRow.ConnectButtonRow -> selected == FormRow.ConnectRow
                    else -> false
                }
                if (matches) return rowOffset
                rowOffset += rowHeight(row, width, compact)
            }
            return 0
        }

        private fun drawCardFrame(canvas: Canvas, x: Int, y: Int, width: Int, height: Int, palette: Theme.Palette) {
            val glyphs = theme.boxStyle(false)
            val bgColor: TextColor = if (palette.hasRichColor()) palette.surfaceColor() else theme.backgroundColor()
            val borderColor: TextColor = theme.highlightColor()
            // Plain palettes leave the interior unpainted; only rich palettes fill it.
            if (palette.hasRichColor()) canvas.fillRect(x, y, width, height, bgColor)
            canvas.putText(x, y, glyphs.topLeft.toString(), borderColor, bgColor)
            // width - 2 horizontal glyphs fit between the corners; planLayout's width is at least
            // 24 (cardWidthFor never goes below 20, plus 4), so the count is positive.
            canvas.putText(x + 1, y, glyphs.horizontal.toString().repeat(width - 2), borderColor, bgColor)
            canvas.putText(x + width - 1, y, glyphs.topRight.toString(), borderColor, bgColor)
            var row = 1
            // Draws the side borders on every row between the top and bottom lines.
            while (row < height - 1) {
                canvas.putText(x, y + row, glyphs.vertical.toString(), borderColor, bgColor)
                canvas.putText(x + width - 1, y + row, glyphs.vertical.toString(), borderColor, bgColor)
                ++row
            }
            canvas.putText(x, y + height - 1, glyphs.bottomLeft.toString(), borderColor, bgColor)
            canvas.putText(x + 1, y + height - 1, glyphs.horizontal.toString().repeat(width - 2), borderColor, bgColor)
            canvas.putText(x + width - 1, y + height - 1, glyphs.bottomRight.toString(), borderColor, bgColor)
        }

        private fun drawHeader(canvas: Canvas, layout: WelcomeLayout, contentX: Int, contentWidth: Int, rowY: Int, palette: Theme.Palette) {
            val bgColor: TextColor = if (palette.hasRichColor()) palette.surfaceColor() else theme.backgroundColor()
            val subtitle = "Connect to your Navidrome server"

            // Row counts match headerRows in planLayout: NONE uses 2 (title, subtitle) and
            // WORDMARK uses 8 (six wordmark rows, a blank, the subtitle).
            when (layout.header) {
                HeaderStyle.NONE -> {
                    // The text title stands in for the wordmark when the card is too narrow or
                    // short for it.
                    drawCentered(canvas, rowY, contentX, contentWidth, "RenleVo", theme.highlightColor(), bgColor, true)
                    drawCentered(canvas, rowY + 1, contentX, contentWidth, subtitle, palette.shadowColor(), bgColor)
                }

                HeaderStyle.WORDMARK -> {
                    // Centres the 42 columns the layout reserves for the wordmark, not its
                    // measured width.
                    drawWordmark(canvas, contentX + (contentWidth - 42) / 2, rowY, palette, bgColor)
                    drawCentered(canvas, rowY + 6 + 1, contentX, contentWidth, subtitle, palette.shadowColor(), bgColor)
                }

                HeaderStyle.LOGO_BESIDE -> {
                    val logoGrid = renderLogo(layout.logoRows, theme)
                    // If rendering fails, the planned width of logoRows * 2 stays reserved, so the
                    // wordmark keeps its position.
                    val logoWidth = if (logoGrid != null) logoGrid.columnCount else layout.logoRows * 2
                    // Logo, a two-column gap and the 42-column wordmark: with 14 logo rows and a
                    // 28-column grid that is 72, which planLayout checked against the content
                    // width.
                    val blockWidth = logoWidth + 2 + 42
                    val blockX = contentX + (contentWidth - blockWidth) / 2
                    // The block is as tall as the taller of the logo and the 6-row wordmark, and
                    // each is centred in it: 14 logo rows put the wordmark at row (14 - 6) / 2 =
                    // 4.
                    val blockRows = maxOf(layout.logoRows, 6)
                    if (logoGrid != null) drawLogoCells(canvas, logoGrid, blockX, rowY + (blockRows - logoGrid.rowCount) / 2, bgColor)
                    drawWordmark(canvas, blockX + logoWidth + 2, rowY + (blockRows - 6) / 2, palette, bgColor)
                    // The subtitle follows a blank line and is the last of headerRows =
                    // max(logoRows, 6) + 2.
                    drawCentered(canvas, rowY + blockRows + 1, contentX, contentWidth, subtitle, palette.shadowColor(), bgColor)
                }

                HeaderStyle.LOGO_ABOVE -> {
                    val logoGrid = renderLogo(layout.logoRows, theme)
                    if (logoGrid != null) drawLogoCells(canvas, logoGrid, contentX + (contentWidth - logoGrid.columnCount) / 2, rowY, bgColor)
                    // The wordmark sits one blank row below the logo, and the subtitle at logoRows
                    // + 8 is the last of headerRows = logoRows + 9.
                    val hy = rowY + layout.logoRows + 1
                    drawWordmark(canvas, contentX + (contentWidth - 42) / 2, hy, palette, bgColor)
                    drawCentered(canvas, hy + 6 + 1, contentX, contentWidth, subtitle, palette.shadowColor(), bgColor)
                }
            }
        }

        private fun drawLogoCells(canvas: Canvas, grid: ArtworkCache.ArtGrid, x: Int, y: Int, bgColor: TextColor) {
            for ((rowIndex, row) in grid.rows.withIndex()) {
                for ((col, cell) in row.withIndex()) {
                    // Cells without a bottom colour take the card background.
                    val cellBg = cell.bottom ?: bgColor
                    canvas.putText(x + col, y + rowIndex, cell.glyph.toString(), cell.top, cellBg)
                }
            }
        }

        private fun drawWordmark(canvas: Canvas, x: Int, y: Int, palette: Theme.Palette, bgColor: TextColor) {
            // ASCII-only themes draw the letters with '#', others with a full-block character.
            val fill = if (theme.isAsciiOnly()) '#' else '\u2588'
            val wordmarkRows: List<String> = WordmarkFont.getWordmarkRows()
            for ((rowIndex, rowStr) in wordmarkRows.withIndex()) {
                // Each row samples the palette gradient in turn: six rows use 0, 0.2, 0.4, 0.6,
                // 0.8 and 1. The max(..., 1) avoids dividing by zero for a one-row mark.
                val fg = palette.gradientColor(rowIndex.toFloat() / Math.max(wordmarkRows.size - 1, 1))
                val text = rowStr.map { c -> if (c == '#') fill else ' ' }.joinToString("")
                canvas.putText(x, y + rowIndex, text, fg, bgColor, true)
            }
        }

        private fun drawCentered(canvas: Canvas, y: Int, contentX: Int, contentWidth: Int, s: String, fgColor: TextColor, bgColor: TextColor, bold: Boolean = false) {
            // Text is truncated before centring, so overlong text starts at contentX. For example,
            // 32 columns of text in a width of 40 start 4 columns in.
            val clipped = canvas.truncate(s, contentWidth)
            // maxOf keeps the offset from going negative when the clipped text fills the width.
            val x = contentX + maxOf((contentWidth - canvas.columnWidth(clipped)) / 2, 0)
            canvas.putText(x, y, clipped, fgColor, bgColor, bold)
        }

        private fun drawRow(
            canvas: Canvas, row: CardRow, contentX: Int, rowY: Int, contentWidth: Int,
            compactContent: Boolean, selected: FormRow, nowMs: Long, palette: Theme.Palette
        ): TerminalPosition? {
            val bgColor: TextColor = if (palette.hasRichColor()) palette.surfaceColor() else theme.backgroundColor()
            when (row) {
                is CardRow.LabelRow -> {
                    canvas.putText(contentX, rowY, canvas.truncate(row.text, contentWidth), palette.shadowColor(), bgColor)
                }
                is CardRow.InputRow -> {
                    return drawField(canvas, contentX, rowY, contentWidth, row.value, row.placeholder, row.masked, row.row == selected, palette)
                }
                is CardRow.DisclosureToggleRow -> {
                    val isSelected = row.row == selected
                    val chevron = if (theme.isAsciiOnly()) (if (row.open) "v" else ">") else (if (row.open) "\u25be" else "\u25b8")
                    val labelUpper = row.row.label.uppercase()
                    val toggleText = "$chevron $labelUpper"
                    if (isSelected) {
                        drawRule(canvas, contentX, rowY, contentWidth, palette)
                        // Rich palettes paint the focused toggle black on the accent colour over
                        // the rule drawn just above; plain palettes use reverse video instead.
                        canvas.putText(contentX + 1, rowY, canvas.truncate(toggleText, contentWidth - 2), if (palette.hasRichColor()) palette.blackColor() else theme.palette.blackColor(), if (palette.hasRichColor()) theme.highlightColor() else bgColor, true, reverse = !palette.hasRichColor())
                    } else {
                        canvas.putText(contentX + 1, rowY, canvas.truncate(toggleText, contentWidth - 2), palette.shadowColor(), bgColor)
                    }
                }
                is CardRow.HeaderPairRow -> {
                    // Two equal key and value fields, a one-column gap and the three-column remove
                    // button: a content width of 70 gives 32-column fields at offsets 0 and 33 and
                    // the button at 67.
                    val halfWidth = (contentWidth - 5) / 2
                    val keyFocused = selected == FormRow.HeaderKeyRow(row.index)
                    val valueFocused = selected == FormRow.HeaderValueRow(row.index)
                    val removeFocused = selected == FormRow.RemoveHeaderRow(row.index)
                    val keyCursor = drawField(canvas, contentX, rowY, halfWidth, row.key, "Header", false, keyFocused, palette)
                    val valueCursor = drawField(canvas, contentX + halfWidth + 1, rowY, halfWidth, row.value, "Value", false, valueFocused, palette)
                    val buttonX = contentX + contentWidth - 3
                    if (removeFocused) {
                        canvas.putText(buttonX, rowY, " x ", if (palette.hasRichColor()) palette.blackColor() else theme.palette.blackColor(), if (palette.hasRichColor()) palette.redColor() else bgColor, true, reverse = !palette.hasRichColor())
                    } else {
                        canvas.putText(buttonX, rowY, " x ", palette.redColor(), bgColor)
                    }
                    // At most one of the two fields is focused, so at most one cursor is non-null.
                    return keyCursor ?: valueCursor
                }
                is CardRow.ActionRow -> {
                    val isSelected = row.row == selected
                    val buttonText = " ${row.label} "
                    if (isSelected) {
                        canvas.putText(contentX + 1, rowY, buttonText, if (palette.hasRichColor()) palette.blackColor() else theme.palette.blackColor(), if (palette.hasRichColor()) theme.highlightColor() else bgColor, true, reverse = !palette.hasRichColor())
                    } else {
                        canvas.putText(contentX + 1, rowY, buttonText, theme.highlightColor(), bgColor)
                    }
                }
                is CardRow.TextRow -> {
                    // In the compact card the privacy line is truncated to one row instead of wrapped.
                    val textLines = if (compactContent && row.text == PRIVACY_HINT) listOf(canvas.truncate(row.text, contentWidth)) else wrapText(row.text, contentWidth)
                    // The privacy line is centred; other notices start at contentX.
                    for ((lineIndex, rowText) in textLines.withIndex()) {
                        // The privacy line is centred; other notices stay left-aligned.
                        if (row.text == PRIVACY_HINT) {
                            drawCentered(canvas, rowY + lineIndex, contentX, contentWidth, rowText, palette.shadowColor(), bgColor)
                        } else {
                            canvas.putText(contentX, rowY + lineIndex, rowText, palette.shadowColor(), bgColor)
                        }
                    }
                }
                is CardRow.BlankRow -> {
                }
                is CardRow.ConnectButtonRow -> {
                    val isSelected = selected == FormRow.ConnectRow
                    val buttonText = if (state is ConnectState.ConnectingState) " Connecting${theme.truncationIcon()} " else " Connect "
                    // Centred by character count.
                    val buttonX = contentX + (contentWidth - buttonText.length) / 2
                    // While connecting, the button is drawn dim whether or not it has focus.
                    if (state is ConnectState.ConnectingState) {
                        canvas.putText(buttonX, rowY, buttonText, palette.shadowColor(), bgColor, true)
                    } else if (isSelected) {
                        canvas.putText(buttonX, rowY, buttonText, if (palette.hasRichColor()) palette.blackColor() else theme.palette.blackColor(), if (palette.hasRichColor()) theme.highlightColor() else bgColor, true, reverse = !palette.hasRichColor())
                    } else {
                        canvas.putText(buttonX, rowY, buttonText, theme.highlightColor(), bgColor, true)
                    }
                }
                is CardRow.StatusRow -> {
                    drawStatus(canvas, contentX, rowY, contentWidth, compactContent, selected, nowMs, palette)
                }
            }
            // Only input rows report a cursor; every other row ends here with null.
            return null
        }

        /** Fills the selected row with the accent colour on themed palettes. */
        private fun drawRule(canvas: Canvas, contentX: Int, rowY: Int, contentWidth: Int, palette: Theme.Palette) {
            if (palette.hasRichColor()) {
                canvas.fillRect(contentX, rowY, contentWidth, 1, theme.highlightColor())
            }
        }

        /** Draws one input box; returns the cursor position when [focused], else null. */
        private fun drawField(
            canvas: Canvas, contentX: Int, rowY: Int, contentWidth: Int,
            value: String, placeholder: String, masked: Boolean,
            focused: Boolean, palette: Theme.Palette
        ): TerminalPosition? {
            // Masked values show one '*' per character, so the length shows but not the content.
            val displayText = if (masked) "*".repeat(value.length) else value

            val fieldBg: TextColor = if (focused) theme.highlightColor() else palette.panelColor()
            val fieldFg: TextColor = if (focused) palette.blackColor() else palette.trackColor()
            val placeholderFg: TextColor = if (focused) palette.blackColor() else palette.shadowColor()

            if (palette.hasRichColor()) {
                canvas.fillRect(contentX, rowY, contentWidth, 1, fieldBg)
            } else if (focused) {
                // Plain palettes mark only the focused field, as a reverse-video bar.
                canvas.putText(contentX, rowY, " ".repeat(contentWidth), reverse = true)
            }
            val reverse = focused && !palette.hasRichColor()
            val textBg: TextColor = if (palette.hasRichColor()) fieldBg else theme.backgroundColor()
            if (displayText.isEmpty()) {
                // An empty field shows its placeholder; ASCII-only themes show eight asterisks in
                // place of a masked field's placeholder.
                canvas.putText(contentX + 1, rowY, canvas.truncate(if (theme.isAsciiOnly() && masked) "********" else placeholder, contentWidth - 2), placeholderFg, textBg, reverse = reverse)
            } else {
                val innerWidth = contentWidth - 2
                // Long values show their tail so the end being typed stays visible.
                canvas.putText(contentX + 1, rowY, if (canvas.columnWidth(displayText) > innerWidth) SetupScreenRenderer.takeLastColumns(canvas, displayText, innerWidth) else displayText, fieldFg, textBg, focused, reverse = reverse)
            }
            if (!focused) return null
            // The visible text is recomputed to place the cursor just after its last column,
            // clamped to the last inner column. A content width of 30 with a 40-column value shows
            // the last 28 columns and puts the cursor at contentX + 29.
            val shown = if (canvas.columnWidth(displayText) > contentWidth - 2) SetupScreenRenderer.takeLastColumns(canvas, displayText, contentWidth - 2) else displayText
            val cursorX = (contentX + 1 + canvas.columnWidth(shown)).coerceAtMost(contentX + contentWidth - 1)
            return TerminalPosition(cursorX, rowY)
        }

        private fun drawStatus(canvas: Canvas, contentX: Int, rowY: Int, contentWidth: Int, compactContent: Boolean, selected: FormRow, nowMs: Long, palette: Theme.Palette) {
            val bgColor: TextColor = if (palette.hasRichColor()) palette.surfaceColor() else theme.backgroundColor()
            // Same line budget as rowHeight gives the status row: one line compact, two roomy.
            val maxLines = if (compactContent) 1 else 2
            when (val s = state) {
                is ConnectState.ConnectingState -> {
                    // One animation tick per 80 ms, so one second after the start the tick is 12.
                    val tick = ((nowMs - s.startedAtMs) / 80L).toInt()
                    // Without animation, seven flat bars at level 4.
                    val bars = if (animated) waveHeights(tick) else List(7) { 4 }
                    val elapsed = (nowMs - s.startedAtMs) / 1000
                    drawBars(canvas, contentX, rowY, bars, null, palette)
                    // Text starts two columns after the seven bars, and its width is cut by the
                    // same nine columns.
                    canvas.putText(contentX + 7 + 2, rowY,
                        canvas.truncate("Reaching ${s.host}${theme.truncationIcon()}  ${elapsed}s", contentWidth - 7 - 2),
                        palette.trackColor(), bgColor)
                }
                is ConnectState.SucceededState, is ConnectState.WipingState -> {
                    // The branch admits only these two states, both of which carry server and
                    // user.
                    val server = if (s is ConnectState.SucceededState) s.server else (s as ConnectState.WipingState).server
                    val user = if (s is ConnectState.SucceededState) s.user else (s as ConnectState.WipingState).user
                    val flourish = if (theme.isAsciiOnly()) "ok" else "\u2713"
                    val bars = List(7) { 1 }
                    drawBars(canvas, contentX, rowY, bars, palette.greenColor(), palette)
                    val text = canvas.truncate("$flourish Connected to $server as $user", contentWidth - 7 - 2)
                    canvas.putText(contentX + 7 + 2, rowY, text, palette.greenColor(), bgColor, true)
                }
                is ConnectState.FailedState -> {
                    // A fixed alternating pattern in red that does not move.
                    val bars = listOf(2, 1, 2, 1, 2, 1, 2)
                    drawBars(canvas, contentX, rowY, bars, palette.redColor(), palette)
                    // The message is wrapped to the space beside the bars and cut to one or two
                    // lines; the first line is bold.
                    val lines = wrapText(s.message, contentWidth - 7 - 2).take(maxLines)
                    for ((i, line) in lines.withIndex()) {
                        canvas.putText(contentX + 7 + 2, rowY + i, line, palette.redColor(), bgColor, i == 0)
                    }
                }
                is ConnectState.EditingState -> {
                    // While editing, the status row shows the focused field's helper text.
                    val field = selected as? FormRow.FieldRow ?: return
                    // Only field rows carry helper text, and only fields that define one show
                    // anything; for other rows the status line stays blank.
                    val helper = field.helper ?: return
                    val lines = wrapText(helper, contentWidth).take(maxLines)
                    for ((i, line) in lines.withIndex()) {
                        // In compact mode take(1) leaves one pass, which draws the truncated
                        // helper rather than its first wrapped line.
                        canvas.putText(contentX, rowY + i, if (compactContent) canvas.truncate(helper, contentWidth) else line, palette.shadowColor(), bgColor)
                    }
                }
            }
        }

        /** Draws one block glyph per bar on a single row: [tint] colours every bar; null shades them along the theme gradient. */
        private fun drawBars(canvas: Canvas, contentX: Int, rowY: Int, bars: List<Int>, tint: TextColor?, palette: Theme.Palette) {
            val bgColor: TextColor = if (palette.hasRichColor()) palette.surfaceColor() else theme.backgroundColor()
            for ((i, level) in bars.withIndex()) {
                // Gradient position i / (n - 1): seven bars use 0, 1/6, ..., 1, and max(..., 1)
                // avoids dividing by zero for a single bar.
                val barFg = tint ?: theme.interpolateColor(i.toFloat() / Math.max(bars.size - 1, 1))
                canvas.putText(contentX + i, rowY, blockChar(level, theme.isAsciiOnly()).toString(), barFg, bgColor, true)
            }
        }

        /** Key hints centred on [hintY], each as a bold key chip followed by a dim label. */
        private fun drawHints(canvas: Canvas, hintY: Int, hints: List<Pair<String, String>>, palette: Theme.Palette) {
            val bgColor: TextColor = if (palette.hasRichColor()) palette.surfaceColor() else theme.backgroundColor()
            var totalWidth = 0
            for ((key, label) in hints) {
                // Each hint is " key " (key length + 2) followed by " label" (label length + 1).
                totalWidth += key.length + 2 + 1 + label.length
            }
            // Three columns between hints. Tab/next, Enter/connect and Esc/quit take 10 + 15 + 10
            // + 6 = 41 columns, starting at 19 on an 80-column canvas.
            totalWidth += (hints.size - 1) * 3
            var cursorX = maxOf((canvas.width - totalWidth) / 2, 0)
            for ((key, label) in hints) {
                if (palette.hasRichColor()) {
                    // Rich palettes draw the key as a chip in surface colour on track colour;
                    // plain palettes use bold reverse video.
                    canvas.putText(cursorX, hintY, " $key ", palette.surfaceColor(), palette.trackColor(), true)
                } else {
                    canvas.putText(cursorX, hintY, " $key ", bold = true, reverse = true)
                }
                cursorX += key.length + 2
                canvas.putText(cursorX, hintY, " $label", palette.shadowColor(), bgColor)
                cursorX += 1 + label.length
                cursorX += 3
            }
        }
    }

    /**
     * Listed in order of preference: planLayout breaks ties by ordinal, so earlier entries win
     * among fitting choices with the same compactness.
     */
    enum class HeaderStyle {
        LOGO_BESIDE, LOGO_ABOVE, WORDMARK, NONE
    }

    /**
     * Focusable rows of the form. Data classes compare by value, which buildRows().indexOf and the
     * selection checks in drawing rely on, so HeaderKeyRow(2) equals any other HeaderKeyRow(2).
     */
    sealed interface FormRow {
        /**
         * id picks the backing value, masked hides it when drawn, and helper is shown in the
         * status row while the field has focus.
         */
        data class FieldRow(
            val id: String,
            val label: String,
            val placeholder: String,
            val masked: Boolean = false,
            val helper: String? = null
        ) : FormRow {
            override fun toString(): String =
                "Field(id=$id, label=$label, placeholder=$placeholder, masked=$masked, helper=$helper)"
        }

        /**
         * Switches between password and API-key sign-in.
         */
        object SignInMethodRow : FormRow {
            override fun toString(): String = "SignInMethod"
        }

        data class DisclosureRow(
            val id: String,        // "headers" | "cert"
            val label: String
        ) : FormRow {
            override fun toString(): String = "Disclosure(id=$id, label=$label)"
        }

        /**
         * Index into the header list; the three rows of one pair share it.
         */
        data class HeaderKeyRow(val index: Int) : FormRow {
            override fun toString(): String = "HeaderKey(index=$index)"
        }

        data class HeaderValueRow(val index: Int) : FormRow {
            override fun toString(): String = "HeaderValue(index=$index)"
        }

        data class RemoveHeaderRow(val index: Int) : FormRow {
            override fun toString(): String = "RemoveHeader(index=$index)"
        }

        object AddHeaderRow : FormRow {
            override fun toString(): String = "AddHeader"
        }

        object ConnectRow : FormRow {
            override fun toString(): String = "Connect"
        }
    }

    /**
     * What handleKey asks of its caller: start a connection with the given form, quit, or nothing.
     */
    sealed interface ConnectOutcome {
        /**
         * Carries the snapshot toServerProfile took when the request was made.
         */
        data class ConnectRequest(val form: PairingFormState) : ConnectOutcome {
            override fun toString(): String = "Connect(form=$form)"
        }

        object QuitOutcome : ConnectOutcome {
            override fun toString(): String = "Quit"
        }

        object NoneOutcome : ConnectOutcome {
            override fun toString(): String = "None"
        }
    }

    /**
     * Editing goes to Connecting by startConnect; Connecting goes to Failed by failConnect, or by
     * finishConnect to Succeeded when animated and to Wiping otherwise; advanceAnimation takes
     * Succeeded to Wiping and Wiping to Editing; a retry from Failed goes to Connecting; reset
     * returns to Editing from any state.
     */
    sealed interface ConnectState {
        /**
         * startedAtMs drives both the bar animation and the elapsed-seconds counter; host is the
         * label shown while waiting.
         */
        data class ConnectingState(val startedAtMs: Long, val host: String) : ConnectState {
            override fun toString(): String = "Connecting(startedAtMs=$startedAtMs, host=$host)"
        }

        /**
         * atMs is when the success line appeared; advanceAnimation starts the wipe 700 ms later.
         */
        data class SucceededState(val atMs: Long, val server: String, val user: String) : ConnectState {
            override fun toString(): String = "Succeeded(atMs=$atMs, server=$server, user=$user)"
        }

        data class FailedState(val message: String) : ConnectState {
            override fun toString(): String = "Failed(message=$message)"
        }

        /**
         * atMs is when the wipe began, read by fadeAmount and advanceAnimation.
         */
        data class WipingState(val atMs: Long, val server: String, val user: String) : ConnectState {
            override fun toString(): String = "Wiping(atMs=$atMs, server=$server, user=$user)"
        }

        object EditingState : ConnectState {
            override fun toString(): String = "Editing"
        }
    }

    /**
     * Drawable lines of the card from top to bottom. Rows that can hold focus keep their FormRow
     * so drawing can compare them with the selection.
     */
    sealed interface CardRow {
        data class ActionRow(val row: FormRow, val label: String) : CardRow {
            override fun toString(): String = "Action(item=$row, label=$label)"
        }

        object BlankRow : CardRow {
            override fun toString(): String = "Blank"
        }

        object ConnectButtonRow : CardRow {
            override fun toString(): String = "ConnectButton"
        }

        object StatusRow : CardRow {
            override fun toString(): String = "Status"
        }

        data class LabelRow(val text: String) : CardRow {
            override fun toString(): String = "Label(text=$text)"
        }

        data class InputRow(
            val row: FormRow,
            val value: String,
            val placeholder: String,
            val masked: Boolean
        ) : CardRow {
            override fun toString(): String = "Input(item=$row, value=$value, placeholder=$placeholder, masked=$masked)"
        }

        /**
         * open chooses the chevron shown before the label.
         */
        data class DisclosureToggleRow(val row: FormRow.DisclosureRow, val open: Boolean) : CardRow {
            override fun toString(): String = "Disclosure(item=$row, open=$open)"
        }

        /**
         * Key and value are copied when the rows are built, so a row reflects the pair as it was
         * at that moment.
         */
        data class HeaderPairRow(val index: Int, val key: String, val value: String) : CardRow {
            override fun toString(): String = "HeaderPair(index=$index, key=$key, value=$value)"
        }

        data class TextRow(val text: String) : CardRow {
            override fun toString(): String = "Text(text=$text)"
        }
    }

    /**
     * Result of planLayout: card position and size in screen cells, the chosen header and its row
     * count, and whether the compact row set is used.
     */
    data class WelcomeLayout(
        val cardX: Int,
        val cardY: Int,
        val cardWidth: Int,
        val cardHeight: Int,
        val header: HeaderStyle,
        /** Row height for the grid artwork rendered beside/above the wordmark (0 for other styles). */
        val logoRows: Int,
        val headerRows: Int,
        val compact: Boolean,
        /** Row of the key hints, one below the card and kept on screen. */
        val chipsY: Int
    ) {
        /**
         * Two columns in from the card's left edge: the border plus one column of padding.
         */
        val contentX: Int
            get() = cardX + 2

        /**
         * Leaves the same border and padding on the right.
         */
        val contentWidth: Int
            get() = cardWidth - 4

        companion object {
            /** Card content width: the panel width less 6, clamped to 50..76 but never above max(width - 6, 20). */
            fun cardWidthFor(width: Int): Int {
                // Worked cases: width 80 gives 74; 200 gives 76; 40 gives 34, below the floor of
                // 50 because width - 6 caps it; 20 or less gives 20.
                val shortCells = Math.max(width - 6, 20)
                val desired = (width - 6).coerceIn(50, 76)
                return Math.min(desired, shortCells)
            }

            /**
             * Header and form rows plus seven fixed rows must fit in the height: 8 header rows and
             * 30 form rows need at least 45.
             */
            private fun fits(height: Int, headerRows: Int, chromeRows: Int): Boolean =
                3 + headerRows + 1 + chromeRows + 1 + 2 <= height

            private class Choice(val header: HeaderStyle, val logoRows: Int, val headerRows: Int, val compact: Boolean)

            /**
             * Collects every header that fits the terminal, for the roomy and the compact row
             * set, and picks the preferred one; with nothing fitting it falls back to a compact
             * card without a header.
             */
            fun planLayout(width: Int, height: Int, hasLogo: Boolean, roomyRows: Int, compactRows: Int): WelcomeLayout {
                val cw = cardWidthFor(width)
                /**
                 * Adds back the borders and padding taken off in contentWidth.
                 */
                val reserved = cw + 4
                val choices = mutableListOf<Choice>()
                /**
                 * Roomy and compact options are both collected here; the ordering below decides
                 * between them.
                 */
                for (compact in listOf(false, true)) {
                    val chrome = if (compact) compactRows else roomyRows
                    if (hasLogo) {
                        // Every logo size from 14 down to 8 that fits is collected; the ordering
                        // below prefers the largest.
                        for (lg in 14 downTo 8) {
                            // Beside needs lg * 2 logo columns, a two-column gap and 42 for the
                            // wordmark: an 80-column terminal gives cw 74, and every size from 14
                            // (72 columns) down fits.
                            if (lg * 2 + 2 + 42 <= cw) {
                                // The taller of logo and wordmark plus a blank line and the
                                // subtitle: 14 logo rows give 16.
                                val rows = Math.max(lg, 6) + 2
                                if (fits(height, rows, chrome)) choices.add(Choice(HeaderStyle.LOGO_BESIDE, lg, rows, compact))
                            } else if (cw >= 42 && cw >= lg * 2) {
                                // Logo, blank, six wordmark rows, blank, subtitle: 8 logo rows
                                // give 17.
                                val rows = lg + 1 + 6 + 2
                                if (fits(height, rows, chrome)) choices.add(Choice(HeaderStyle.LOGO_ABOVE, lg, rows, compact))
                            }
                        }
                    }
                    // Eight header rows: the six-row wordmark, a blank line and the subtitle.
                    if (cw >= 42 && fits(height, 8, chrome)) choices.add(Choice(HeaderStyle.WORDMARK, 0, 8, compact))
                    // Two header rows: a text title and the subtitle.
                    if (fits(height, 2, chrome)) choices.add(Choice(HeaderStyle.NONE, 0, 2, compact))
                }
                /**
                 * Roomy beats compact first, then the header ordinal, then the larger logo, so any
                 * roomy choice, even NONE, wins over a compact one with a logo. With 40 roomy rows
                 * and a height of 50, fits allows at most 3 header rows, so a roomy NONE is
                 * chosen.
                 */
                val best = choices
                    .minWithOrNull(compareBy<Choice> { it.compact }.thenBy { it.header.ordinal }.thenByDescending { it.logoRows })
                    ?: Choice(HeaderStyle.NONE, 0, 2, true) // nothing fits: the centring clamps below keep it on screen
                val chromeRows = if (best.compact) compactRows else roomyRows
                /**
                 * A 16-row header with 30 form rows gives 1 + 16 + 30 + 1 + 1 = 49.
                 */
                val cardH = 1 + best.headerRows + chromeRows + 1 + 1
                /**
                 * Adds a blank row and the hints row below the card.
                 */
                val footprint = cardH + 2
                /**
                 * Centred vertically, and pinned to the top when the footprint is taller than the
                 * screen.
                 */
                val cardY = Math.max((height - footprint) / 2, 0)
                /**
                 * The card covers rows cardY to cardY + cardH - 1. The hints go one blank row
                 * below it at cardY + cardH + 1, clamped to the last screen row.
                 */
                return WelcomeLayout(
                    cardX = Math.max((width - reserved) / 2, 0),
                    cardY = cardY,
                    cardWidth = reserved,
                    cardHeight = cardH,
                    header = best.header,
                    logoRows = best.logoRows,
                    headerRows = best.headerRows,
                    compact = best.compact,
                    chipsY = (cardY + cardH + 1).coerceAtMost(height - 1)
                )
            }
        }
    }
}

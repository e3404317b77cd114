/*
 * Lays out and paints the first-run setup card for an OnboardingFlow on a Canvas, and returns
 * where the terminal cursor should go. renderSetup first sizes the card from the wrapped heights
 * of the controls and centres it. It then draws the border, title, step counter and heading, and
 * scrolls the control list so the selected control stays inside the body. Each control that fits
 * wholly is painted by drawControl, which gives a caret position only for a selected text field.
 * Below the body come either the skip choices or the Back and Next buttons, and then a centred
 * hint row under the card. Rich-colour palettes fill backgrounds, and other palettes show
 * selection with reverse video.
 */
package app.renlevo.desktop.tui

import com.googlecode.lanterna.TerminalPosition
import com.googlecode.lanterna.TextColor

/**
 * Draws the first-run setup card: a bordered box holding the current step's
 * controls, the navigation buttons and a row of key hints below it.
 */
object SetupScreenRenderer {

    /** Shown in place of the step's controls while the user is asked to confirm skipping. */
    internal val skipNotice: List<OnboardingFlow.Control> = listOf(
        OnboardingFlow.Control.Text(
            "Everything here is in Settings too. Skip for now brings setup back once, on the next launch.",
            false
        )
    )

    /** Returns where the terminal cursor belongs, or null when no text field is selected. */
    fun renderSetup(canvas: Canvas, theme: Theme, flow: OnboardingFlow, prompt: String): TerminalPosition? {
        val palette = theme.palette
        // The accent is the card's background colour: the first gradient colour on rich palettes,
        // otherwise the theme's highlight colour.
        val accent = if (palette.hasRichColor()) palette.gradientColor(0f) else theme.highlightColor()
        // Four columns are taken off for the border and padding, and the result is capped at 64.
        // The wrap width keeps one more column free on each side, because controls are drawn from
        // x + 1.
        val contentWidth = (WelcomeScreen.WelcomeLayout.cardWidthFor(canvas.width) - 4).coerceAtMost(64)
        val wrapWidth = contentWidth - 2
        val controls = if (flow.isConfirming) skipNotice else flow.currentControls()
        val selectedIndex = if (flow.isConfirming) null else flow.selectedVisibleIndex(controls)

        val heights = controls.map { control -> controlHeight(control, wrapWidth) }
        // The body is the sum of the control heights plus one blank separator row between each
        // pair. The coerceAtLeast makes that zero for an empty list. Confirmation adds two more
        // rows. For heights 1, 2 and 3 the body is 6 + 2 = 8.
        val bodyHeight = heights.sum() + (controls.size - 1).coerceAtLeast(0) + (if (flow.isConfirming) 2 else 0)
        // Seven chrome rows surround the body: the top border, title, heading and a gap above it,
        // then a gap, the footer and the bottom border below it. The cap at canvas.height - 2
        // leaves room for the hint row.
        val cardHeight = (bodyHeight + 7).coerceAtMost(canvas.height - 2)
        val cardWidth = contentWidth + 4
        val cardX = ((canvas.width - cardWidth) / 2).coerceAtLeast(0)
        // The card is centred together with the two rows beneath it, the gap and the hint row, so
        // the whole block sits in the middle.
        val cardY = ((canvas.height - cardHeight - 2) / 2).coerceAtLeast(0)

        if (palette.hasRichColor()) canvas.fillRect(cardX, cardY, cardWidth, cardHeight, accent)
        drawBorder(canvas, cardX, cardY, cardWidth, cardHeight, palette, accent, theme)

        val x = cardX + 2
        var y = cardY + 1
        canvas.putText(x, y, "Set up RenleVo", palette.trackColor(), accent, true)
        // The step number is shown one-based, right-aligned just inside the right border and
        // dimmed.
        canvas.putTextRight(y, "${flow.stepIndex + 1} / ${flow.stepCount}", cardX + cardWidth - 2, palette.shadowColor(), accent)
        y++
        val heading = canvas.truncate(if (flow.isConfirming) "Skip setup?" else prompt, contentWidth)
        // The heading is centred by its column width rather than its character count, so wide
        // glyphs still centre correctly.
        canvas.putText(x + (contentWidth - canvas.columnWidth(heading)) / 2, y, heading, palette.trackColor(), accent, true)
        y += 2
        val bodyTop = y
        // This is the number of body rows between the heading gap and the footer. On a short
        // canvas it can be zero or negative, and then no control fits.
        val usableHeight = cardHeight - 7

        // Keep the selection on this page. If the control body is taller than
        // the card, scroll it into view.
        var selectedTop = 0
        var selectedHeight = 1
        var offset = 0
        // The first pass finds the selected control's top offset within the unscrolled body,
        // counting separator rows, and its height. With no selection these stay at 0 and 1, which
        // never causes scrolling.
        controls.forEachIndexed { i, _ ->
            if (selectedIndex != null && i == selectedIndex) {
                selectedTop = offset
                selectedHeight = heights[i]
            }
            offset += heights[i] + 1
        }
        // The selected control's last row is tested. When it falls below the body, scroll so
        // it lands on the second-to-last row. For usable 5, top 7 and height 1, scroll is 4 and
        // the control is drawn at row 3.
        val wanted = if (selectedTop + selectedHeight > usableHeight) selectedTop + selectedHeight - usableHeight + 1 else 0
        // The scroll is clamped so the end of the body never rises above the bottom of the usable
        // area. For a body of 12 and usable height 5, scroll is at most 7. When the body fits,
        // scroll is always 0.
        val scroll = wanted.coerceIn(0, (bodyHeight - usableHeight).coerceAtLeast(0))

        // rowY is each control's top relative to bodyTop after scrolling.
        var rowY = -scroll
        var cursor: TerminalPosition? = null
        controls.forEachIndexed { i, control ->
            val h = heights[i]
            // A control that is partly above or below the body is skipped whole rather than
            // clipped.
            val fits = rowY >= 0 && rowY + h <= usableHeight
            if (fits) {
                val p = drawControl(
                    canvas, theme, control, x + 1, bodyTop + rowY, wrapWidth,
                    selectedIndex != null && i == selectedIndex, palette, accent
                )
                // Only a selected text field yields a position, so at most one control sets the
                // cursor.
                if (p != null) cursor = p
            }
            rowY += h + 1
        }

        // Footer.
        val footerY = cardY + cardHeight - 2
        if (flow.isConfirming) {
            drawSkipChoices(canvas, theme, flow, x + 1, footerY, wrapWidth, palette, accent)
        } else if (flow.hasPrevious) {
            canvas.putText(x + 1, footerY, " Back ", palette.shadowColor(), accent)
            val nextLabel = if (flow.isLastStep) " Done " else " Continue "
            // The next label starts so that it ends two columns before the right border. Palettes
            // without rich colour draw it reversed instead of using filled colours.
            canvas.putText(
                cardX + cardWidth - 3 - nextLabel.length,
                footerY,
                nextLabel,
                if (palette.hasRichColor()) palette.panelColor() else theme.foregroundColor(),
                if (palette.hasRichColor()) palette.trackColor() else accent,
                true, reverse = !palette.hasRichColor()
            )
        }

        // Hint row.
        val hints = if (flow.isConfirming) {
            // While confirming, the hints describe the skip choices, and Esc cancels the skip.
            listOf("←→" to "choose", "Enter" to "select", "Esc" to "cancel")
        } else {
            buildList {
                add("Tab" to "next")
                add("←→" to "change")
                add("Enter" to "select")
                // PgDn and PgUp appear only together with the Back and Next buttons they stand
                // for.
                if (flow.hasPrevious) {
                    add("PgDn" to if (flow.isLastStep) "done" else "continue")
                    add("PgUp" to "back")
                }
                add("Esc" to "skip")
            }
        }
        // The hint row sits one blank row below the card and is clamped to the canvas's last row.
        drawHints(canvas, (cardY + cardHeight + 1).coerceAtMost(canvas.height - 1), hints, palette, accent)
        return cursor
    }

    /** Draws the skip-confirmation choices as tabs, stopping once the row is full. */
    private fun drawSkipChoices(
        canvas: Canvas,
        theme: Theme,
        flow: OnboardingFlow,
        x: Int,
        y: Int,
        width: Int,
        palette: Theme.Palette,
        accent: TextColor,
    ) {
        // These are the same selection colours drawControl uses. The chosen option is filled on
        // rich palettes and reversed on others.
        val onAccent = if (palette.hasRichColor()) palette.trackColor() else accent
        val selectedBg = if (palette.hasRichColor()) palette.panelColor() else theme.foregroundColor()
        var tabX = x
        for (choice in OnboardingFlow.SkipChoice.entries) {
            val label = " ${choice.label} "
            if (choice == flow.skipChoiceValue) {
                canvas.putText(tabX, y, label, selectedBg, onAccent, true, reverse = !palette.hasRichColor())
            } else {
                canvas.putText(tabX, y, label, palette.trackColor(), accent, true)
            }
            // Each tab advances by the label's column width plus a two-column gap. The check comes
            // after drawing, so the label that reaches the row's end is still drawn and only later
            // ones are dropped.
            tabX += canvas.columnWidth(label) + 2
            if (tabX >= x + width) return
        }
    }

    private fun drawHints(canvas: Canvas, y: Int, hints: List<Pair<String, String>>, palette: Theme.Palette, accent: TextColor) {
        var totalWidth = 0
        // Each hint takes the key's column width plus 2 padding columns, plus one space and the
        // action's character length. For Tab/next that is 3 + 2 + 1 + 4 = 10 columns.
        for ((key, action) in hints) totalWidth += canvas.columnWidth(key) + 2 + 1 + action.length
        // Three columns separate neighbouring hints. When the total is wider than the canvas, the
        // row starts at column 0.
        totalWidth += (hints.size - 1) * 3

        var x = ((canvas.width - totalWidth) / 2).coerceAtLeast(0)

        for (pair in hints) {
            val (key, action) = pair
            if (palette.hasRichColor()) {
                canvas.putText(x, y, " $key ", palette.gradientColor(0f), palette.trackColor(), true)
            } else {
                canvas.putText(x, y, " $key ", bold = true, reverse = true)
            }
            // The action text begins right after the padded key chip. The next hint starts after
            // the action plus its three-column gap, which matches the width sum above.
            val valueX = x + (canvas.columnWidth(key) + 2)
            canvas.putText(valueX, y, " $action", palette.shadowColor(), accent)
            x = valueX + (1 + action.length + 3)
        }
    }

    /** Rows a control takes when wrapped to [width]. */
    private fun controlHeight(control: OnboardingFlow.Control, width: Int): Int =
        when (control) {
            is OnboardingFlow.Control.Picker -> if (control.subtitle == null) 1 else 2
            is OnboardingFlow.Control.Toggle -> if (control.subtitle == null) 1 else 2
            is OnboardingFlow.Control.Action -> {
                val detail = control.detail
                // The detail is wrapped two columns narrower because drawControl indents it by
                // two. These heights must agree with what drawControl paints, or the rows after
                // this control would be misplaced.
                if (detail == null) 1 else 1 + wrapText(detail, width - 2).size
            }
            is OnboardingFlow.Control.TextField -> 2
            is OnboardingFlow.Control.Text -> wrapText(control.text, width).size
            is OnboardingFlow.Control.Heading -> 1
        }

    /**
     * Draws one control. Selection uses a full-width filled row on accented
     * themes; palettes without an accent invert the selected control instead.
     * Returns the cursor position for a selected text field.
     */
    private fun drawControl(
        canvas: Canvas,
        theme: Theme,
        control: OnboardingFlow.Control,
        x: Int,
        y: Int,
        width: Int,
        selected: Boolean,
        palette: Theme.Palette,
        color: TextColor,
    ): TerminalPosition? {
        // On rich palettes a selected row gets a trackColor background with panelColor text. Other
        // palettes keep the accent colours and set reverse on the selected text instead.
        val onAccent = if (palette.hasRichColor()) palette.trackColor() else color
        val selectedBg = if (palette.hasRichColor()) palette.panelColor() else theme.foregroundColor()
        val inverted = selected && !palette.hasRichColor()

        when (control) {
            is OnboardingFlow.Control.Heading -> {
                // The heading is truncated to a single row, matching its height of 1.
                canvas.putText(x, y, canvas.truncate(control.text, width), palette.shadowColor(), color, true)
            }

            is OnboardingFlow.Control.Text -> {
                // The text is wrapped at the same width that controlHeight used, so its drawn rows
                // match the space that was reserved.
                wrapText(control.text, width).forEachIndexed { i, line ->
                    canvas.putText(x, y + i, line, if (control.quiet) palette.shadowColor() else palette.trackColor(), color)
                }
            }

            is OnboardingFlow.Control.Picker -> {
                if (selected && palette.hasRichColor()) canvas.fillRect(x, y, width, 1, onAccent)
                // control.selected must be a valid index into options. ASCII-only themes use angle
                // brackets instead of guillemets.
                val value = "${if (theme.isAsciiOnly()) "<" else "‹"} ${control.options[control.selected]} ${if (theme.isAsciiOnly()) ">" else "›"}"
                // Three columns are kept between the title and the right-aligned value. For width
                // 40 and a value like "‹ Dark ›" of length 8, the title gets 29 columns.
                val titleWidth = width - value.length - 3
                canvas.putText(
                    x + 1, y, canvas.truncate(control.title, titleWidth),
                    if (selected) selectedBg else palette.trackColor(),
                    if (selected) onAccent else color,
                    selected, reverse = inverted,
                )
                canvas.putTextRight(
                    y, value, x + width - 1,
                    fg = if (selected) selectedBg else palette.trackColor(),
                    bg = if (selected) onAccent else color,
                    bold = selected, reverse = inverted,
                )
                control.subtitle?.let {
                    canvas.putText(x + 1, y + 1, canvas.truncate(it, width - 2), palette.shadowColor(), color)
                }
            }

            is OnboardingFlow.Control.Toggle -> {
                if (selected && palette.hasRichColor()) canvas.fillRect(x, y, width, 1, onAccent)
                val state = if (theme.isAsciiOnly()) {
                    // Both state strings in each pair have the same length, so flipping the toggle
                    // never changes the title's truncation.
                    if (control.checked) "[x] On " else "[ ] Off"
                } else {
                    if (control.checked) "◉ On " else "○ Off"
                }
                val titleWidth = width - state.length - 3
                canvas.putText(
                    x + 1, y, canvas.truncate(control.title, titleWidth),
                    if (selected) selectedBg else palette.trackColor(),
                    if (selected) onAccent else color,
                    selected, reverse = inverted,
                )
                canvas.putTextRight(
                    y, state, x + width - 1,
                    fg = when {
                        selected -> selectedBg
                        // When not selected, a checked toggle shows its state in green and an
                        // unchecked one in the shadow colour.
                        control.checked -> palette.greenColor()
                        else -> palette.shadowColor()
                    },
                    bg = if (selected) onAccent else color,
                    bold = selected, reverse = inverted,
                )
                control.subtitle?.let {
                    canvas.putText(x + 1, y + 1, canvas.truncate(it, width - 2), palette.shadowColor(), color)
                }
            }

            is OnboardingFlow.Control.Action -> {
                val label = " ${control.label} "
                // The action label is padded with spaces so the selection highlight extends one
                // column past each side of the text.
                if (selected) {
                    canvas.putText(x, y, label, selectedBg, onAccent, true, reverse = inverted)
                } else {
                    canvas.putText(x, y, label, palette.trackColor(), color, true)
                }
                control.detail?.let { detail ->
                    wrapText(detail, width - 2).forEachIndexed { i, line ->
                        canvas.putText(x + 2, y + 1 + i, line, palette.shadowColor(), color)
                    }
                }
            }

            is OnboardingFlow.Control.TextField -> {
                canvas.putText(x, y, control.label, palette.shadowColor(), color)
                // The input row is filled only on rich palettes. It uses the selection colour
                // while the field is selected.
                val fieldBg = if (selected) onAccent else palette.panelColor()
                if (palette.hasRichColor()) canvas.fillRect(x, y + 1, width, 1, fieldBg)
                val value = control.value
                // Keep the end being typed visible by trimming the head, not the tail.
                val visible = if (canvas.columnWidth(value) > width - 2) takeLastColumns(canvas, value, width - 2) else value
                // An empty value shows the placeholder in the dim colour, never bold.
                if (value.isEmpty()) {
                    canvas.putText(
                        x + 1, y + 1, canvas.truncate(control.placeholder, width - 2),
                        if (selected) selectedBg else palette.shadowColor(),
                        if (palette.hasRichColor()) fieldBg else color,
                        reverse = inverted,
                    )
                } else {
                    canvas.putText(
                        x + 1, y + 1, visible,
                        if (selected) selectedBg else palette.trackColor(),
                        if (palette.hasRichColor()) fieldBg else color,
                        selected, reverse = inverted,
                    )
                }
                // A selected field owns the terminal cursor so it can show
                // where typing lands. The column is clamped to the card so a
                // long line never moves the cursor onto the border beside it.
                if (selected) {
                    // The caret sits just after the visible text. For x 10, width 40 and 12
                    // visible columns, it lands at column 23; it is never placed past column 49.
                    val caretX = (x + 1 + canvas.columnWidth(visible)).coerceAtMost(x + width - 1)
                    return TerminalPosition(caretX, y + 1)
                }
            }
        }
        return null
    }

    /** Returns the longest tail of [text] that fits in [columns] terminal columns. */
    internal fun takeLastColumns(canvas: Canvas, text: String, columns: Int): String {
        // One code point at a time is dropped from the front until the rest fits, so surrogate
        // pairs are never split. For "abcdef" and 4 columns the result is "cdef". With zero or
        // negative columns the result is empty.
        var start = 0
        while (start < text.length && canvas.columnWidth(text.substring(start)) > columns) {
            start = text.offsetByCodePoints(start, 1)
        }
        return text.substring(start)
    }

    /** Draws the card's frame with the theme's border glyphs. */
    private fun drawBorder(
        canvas: Canvas,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        palette: Theme.Palette,
        color: TextColor,
        theme: Theme,
    ) {
        val glyphs = theme.boxStyle(false)
        // The frame is drawn in trackColor over the accent. The horizontal runs span width - 2
        // columns between the corners.
        val borderColor = palette.trackColor()
        canvas.putText(x, y, glyphs.topLeft.toString(), borderColor, color)
        canvas.putText(x + 1, y, glyphs.horizontal.toString().repeat(width - 2), borderColor, color)
        canvas.putText(x + width - 1, y, glyphs.topRight.toString(), borderColor, color)
        // Vertical sides cover only the inner rows, because the corner glyphs fill the top and
        // bottom rows.
        for (row in 1 until height - 1) {
            canvas.putText(x, y + row, glyphs.vertical.toString(), borderColor, color)
            canvas.putText(x + width - 1, y + row, glyphs.vertical.toString(), borderColor, color)
        }
        canvas.putText(x, y + height - 1, glyphs.bottomLeft.toString(), borderColor, color)
        canvas.putText(x + 1, y + height - 1, glyphs.horizontal.toString().repeat(width - 2), borderColor, color)
        canvas.putText(x + width - 1, y + height - 1, glyphs.bottomRight.toString(), borderColor, color)
    }
}

/*
 * Paints a fixed, grouped table of key bindings into a rectangle of a canvas. Each group becomes a
 * block of text pairs whose first pair is the title with an empty description. The blocks are
 * shared between one or two columns, and each column is painted top down until the rectangle's
 * bottom row. The layout is worked out afresh from the width on every draw.
 */
package app.renlevo.desktop.tui

/**
 * The keys screen: each group's title and its bindings, set in two columns
 * when the width allows and in one otherwise.
 */
object HelpPage {

    data class Binding(val keys: String, val what: String)

    data class Group(val title: String, val bindings: List<Binding>)

    /**
     * The display order, and the order the column split walks through the groups.
     */
    private val GROUPS = listOf(
        Group(
            "Screens",
            listOf(
                Binding("1 - 0", "go to a screen"),
                Binding(",", "settings: theme and switches"),
                Binding("tab", "move between panes"),
                Binding("shift+tab", "the other way"),
                Binding("w", "side panes on this screen"),
                Binding("H L", "narrow or widen the side column"),
                Binding("[ ]", "album order, on the Albums screen"),
                Binding("R", "reload this screen from the server"),
                Binding("← →", "on Downloads, fold a branch of the tree"),
            )
        ),
        Group(
            "The panes",
            listOf(
                Binding("enter", "in Up Next, jump to that track"),
                Binding("enter", "in Lyrics, seek to that line"),
                Binding("K", "lyrics style: whole line or word by word"),
                Binding("x", "in Up Next, take it out"),
                Binding("X", "in Up Next, stop the playlist mix"),
                Binding("up down j k", "on Now Playing, walk Up Next"),
                Binding("esc", "filter, then focus, then back"),
            )
        ),
        Group(
            "First run",
            listOf(
                Binding("tab", "next field, shift+tab back"),
                Binding("enter", "next field, connect from the password"),
                Binding("right left", "open or close an advanced section"),
                Binding("ctrl+u", "empty the field"),
                Binding("pgdn pgup", "setup wizard: continue, back"),
                Binding("esc", "quit the form; in the wizard, Skip, which asks"),
            )
        ),
        Group(
            "Moving",
            listOf(
                Binding("up down", "move the cursor"),
                Binding("j k", "the same, without leaving the home row"),
                Binding("pgup pgdn", "a screenful at a time"),
                Binding("g G", "first row, last row"),
                Binding("right l", "open what the cursor is on"),
                Binding("left h esc", "back"),
            )
        ),
        Group(
            "Playing",
            listOf(
                Binding("enter", "play"),
                Binding("space", "play or pause"),
                Binding("n p", "next, previous"),
                Binding("> <", "seek ten seconds"),
                Binding("+ -", "volume"),
                Binding("s", "shuffle"),
                Binding("r", "repeat off, all, one"),
                Binding("m", "AutoMix on or off"),
                Binding("M", "AutoMix seeds from, the next source"),
                Binding("z", "sleep timer end of track, 15, 30, 45, 60, off"),
                Binding("*", "rate the playing song, then 1 to 5"),
                Binding("x", "remove from queue or Downloads"),
                Binding("c", "clear the queue"),
            )
        ),
        Group(
            "Library",
            listOf(
                Binding("a", "add to the end of the queue"),
                Binding("A", "play next"),
                Binding("f", "favorite"),
                Binding("d", "download to this computer"),
                Binding("/", "search the server"),
                Binding("F", "filter the list on screen"),
                Binding("?", "these keys"),
                Binding("q", "quit"),
            )
        ),
    )

    fun drawHelp(canvas: Canvas, x: Int = 0, top: Int = 0, w: Int = canvas.width, h: Int = canvas.height) {
        // Width of the key column; the longest key text here, "up down j k", fills all 11 cells.
        val keyCol = 11
        // Half of what is left after a one-cell margin and a two-cell gap, capped at 48: w = 70
        // gives 33, and w = 100 gives 48.
        val colWidth = minOf((w - 3) / 2, 48)
        // Two columns are used only from w = 63 up, where (63 - 3) / 2 = 30; at w = 62 the width
        // is 29 and one column is used.
        val twoColumns = colWidth >= 30

        /** One block of lines per group: the title, then its bindings. */
        val blocks: List<List<Pair<String, String>>> = GROUPS.map { group ->
            listOf(group.title to "") + group.bindings.map { it.keys to it.what }
        }

        val columns: List<List<List<Pair<String, String>>>> =
            if (twoColumns) {
                // Deal out whole blocks, so a group never straddles the split
                // and the two columns end up about the same height.
                val total = blocks.sumOf { it.size + 1 }
                var taken = 0
                // Stays at blocks.size when no block crosses half way, which puts everything in
                // the left column and leaves the right one empty and skipped.
                var split = blocks.size
                for ((index, block) in blocks.withIndex()) {
                    // The index > 0 test keeps the first block on the left even when it alone
                    // passes half. With these groups total is 61 and half is 30. Screens, The
                    // panes and First run bring taken to 28, Moving would reach 35, so the split
                    // falls at 3.
                    if (taken + block.size > total / 2 && index > 0) {
                        split = index
                        break
                    }
                    taken += block.size + 1
                }
                listOf(blocks.take(split), blocks.drop(split))
            } else {
                listOf(blocks)
            }

        // Returning from the inner loops with return@forEachIndexed ends only the current column,
        // so a left column cut off at the bottom still lets the right one draw.
        columns.forEachIndexed { index, column ->
            if (column.isEmpty()) return@forEachIndexed
            // The second column starts colWidth + 2 cells right of the first, for example x + 51
            // when colWidth is 48.
            val left = x + 1 + index * (colWidth + 2)
            var row = top
            column.forEach { block ->
                block.forEach { (keys, what) ->
                    if (row >= top + h) return@forEachIndexed
                    // An empty description marks a title row, as built in blocks; no binding here
                    // has one.
                    if (what.isEmpty()) {
                        canvas.putText(left, row, keys, canvas.theme.highlightColor(), bold = true)
                    } else {
                        canvas.putText(left, row, keys.padEnd(keyCol), bold = true)
                        // Descriptions are cut to the column's width less the key column, at least
                        // 0: 48 - 11 = 37 cells in two columns, or w - 12 in one.
                        canvas.putText(
                            left + keyCol,
                            row,
                            canvas.truncate(what, ((if (twoColumns) colWidth else w - 1) - keyCol).coerceAtLeast(0)),
                        )
                    }
                    row++
                }
                row++ // the gap between groups
            }
        }
    }

}

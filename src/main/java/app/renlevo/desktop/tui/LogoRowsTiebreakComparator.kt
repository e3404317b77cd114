/*
 * Decorates a Choice comparator, consulting logo rows only when that comparator reports a tie.
 */
package app.renlevo.desktop.tui

// Tiebreak: more logo rows ranks first
class LogoRowsTiebreakComparator(
    private val def: Comparator<Choice>,
) : Comparator<Choice> {
    override fun compare(
        a: Choice,
        b: Choice,
    ): Int {
        val c = def.compare(a, b)
        if (c != 0) {
            return c
        }
        // Operands are swapped, so the order is descending: 5 rows sorts before 3.
        return b.logoRows.compareTo(a.logoRows)
    }
}

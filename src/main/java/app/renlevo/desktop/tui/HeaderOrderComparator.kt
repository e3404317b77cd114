package app.renlevo.desktop.tui

// Order by header style ordinal, ascending.
class HeaderOrderComparator : Comparator<Choice> {
    /**
     * Lower ordinal sorts first, so reordering HeaderStyle entries changes the ranking.
     */
    override fun compare(
        a: Choice,
        b: Choice,
    ): Int = a.header.ordinal.compareTo(b.header.ordinal)
}

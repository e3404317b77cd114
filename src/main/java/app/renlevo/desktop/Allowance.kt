package app.renlevo.desktop

/** Counts down a limited number of uses. */
class Allowance(private var remaining: Int = 3) {
    companion object

    /** True + decrement while allowance remains. */
    fun tryConsume(): Boolean {
        // Never drops below zero; a start at or below zero always refuses.
        if (remaining > 0) {
            remaining--; return true
        }
        return false
    }
}

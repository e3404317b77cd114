package app.renlevo.android.model

class TransitionChecks {
    /**
     * For example, previous A and current B with target B gives true; a second B after B gives
     * false.
     */
    companion object {
        /**
         * True when the selection has just arrived on [targetSelector]: [currentSelector]
         * equals it while [previousSelector] did not.
         */
        fun <T> isTransition(currentSelector: T, previousSelector: T, targetSelector: T): Boolean =
            currentSelector == targetSelector && previousSelector != targetSelector
    }
}

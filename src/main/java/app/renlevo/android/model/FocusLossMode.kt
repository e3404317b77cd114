/*
 * Two modes, DUCK and PAUSE, with PAUSE held as a private default.
 */
package app.renlevo.android.model

enum class FocusLossMode {
    DUCK,
    PAUSE,
    ;

    companion object {
        private val default: FocusLossMode = PAUSE
    }
}

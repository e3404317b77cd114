/*
 * A move ends cancelled, moved with kept sources listed, or failed.
 */
package app.renlevo.android.model

sealed interface MoveOutcome {
    data object Cancelled : MoveOutcome
    data class Moved(val moved: Int, val sourcesKept: List<String>) : MoveOutcome
    data class Failed(val reason: String) : MoveOutcome
}

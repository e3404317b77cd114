/*
 * Counts of add, re-encode, move, remove and skip outcomes.
 */
package app.renlevo.desktop.rockbox

data class RockboxSyncSummary(
    val addCount: Int,
    val reEncodeCount: Int,
    val moveCount: Int,
    val removeCount: Int,
    val skipCount: Int,
)

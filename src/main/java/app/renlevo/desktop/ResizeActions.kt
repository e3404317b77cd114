package app.renlevo.desktop

import app.renlevo.android.model.BitrateLadder

/**
 * Bundles the resize menu callbacks ([bigger], [smaller], [actualSize]).
 *
 * Each callback is null when [BitrateLadder] reports that the corresponding
 * adjustment is not available for the current value.
 */
class ResizeActions(
    val bigger: (() -> Unit)?,
    val smaller: (() -> Unit)?,
    val actualSize: (() -> Unit)?,
) {
    companion object {
        /**
         * Builds the actions for [currentMaxBitRate]. Each action passes the new
         * value to [onSelectMaxBitRate]; the actual-size action passes 100.
         */
        fun create(
            currentMaxBitRate: Int,
            onSelectMaxBitRate: (Int?) -> Unit,
        ): ResizeActions {
            // The lambdas capture this ladder and currentMaxBitRate, so an action built earlier
            // always works from the rate that was current when it was built.
            val ladder = BitrateLadder.instance
            return ResizeActions(
                bigger =
                    if (ladder.hasHigherBitrate(currentMaxBitRate)) {
                        { runBigger(onSelectMaxBitRate, ladder, currentMaxBitRate) }
                    } else {
                        // Null marks the adjustment as unavailable for this value.
                        null
                    },
                smaller =
                    if (ladder.hasLowerBitrate(currentMaxBitRate)) {
                        { runSmaller(onSelectMaxBitRate, ladder, currentMaxBitRate) }
                    } else {
                        null
                    },
                actualSize =
                    if (ladder.isCustomBitrate(currentMaxBitRate)) {
                        { runActualSize(onSelectMaxBitRate) }
                    } else {
                        null
                    },
            )
        }

        private fun runBigger(
            onSelectMaxBitRate: (Int?) -> Unit,
            ladder: BitrateLadder,
            currentMaxBitRate: Int,
        ) {
            // Passes the ladder's ceiling of the captured rate, not of any rate selected since.
            onSelectMaxBitRate(ladder.ceilBitrate(currentMaxBitRate))
        }

        private fun runSmaller(
            onSelectMaxBitRate: (Int?) -> Unit,
            ladder: BitrateLadder,
            currentMaxBitRate: Int,
        ) {
            onSelectMaxBitRate(ladder.floorBitrate(currentMaxBitRate))
        }

        private fun runActualSize(onSelectMaxBitRate: (Int?) -> Unit) {
            // Always passes 100, never null, whatever the current rate.
            onSelectMaxBitRate(100)
        }
    }
}

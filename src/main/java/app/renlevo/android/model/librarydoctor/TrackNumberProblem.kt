package app.renlevo.android.model.librarydoctor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One disc's track-numbering problem.
 */
@Serializable
sealed class TrackNumberProblem {
    /** The disc this problem is on. */
    abstract val disc: Int

    /** The track numbers absent from the disc. */
    @Serializable
    @SerialName("gaps")
    data class Gaps(override val disc: Int, val missing: List<Int>) : TrackNumberProblem()

    /** Tracks on the disc that carry no number; [count] says how many. */
    @Serializable
    @SerialName("missingNumbers")
    data class MissingNumbers(override val disc: Int, val count: Int) : TrackNumberProblem()

    /** The same numbers carried by more than one track. */
    @Serializable
    @SerialName("duplicateNumbers")
    data class DuplicateNumbers(
        override val disc: Int,
        val numbers: List<Int>,
    ) : TrackNumberProblem()
}

package app.renlevo.android.model

/** Candidates tried in order. */
object Fallbacks {
    /** The first candidate's value that is not null; the later candidates are not run. */
    fun <T : Any> firstNonNull(candidates: List<() -> T?>): T? = candidates.firstNotNullOfOrNull { it() }
}

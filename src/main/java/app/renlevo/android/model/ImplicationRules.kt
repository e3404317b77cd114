package app.renlevo.android.model

/** Boolean implication, as `SwipeTrackChange` asks it. */
object ImplicationRules {
    /** [premise] implies [conclusion]: false only when the premise holds and the conclusion does not. */
    fun implies(premise: Boolean, conclusion: Boolean): Boolean = !premise || conclusion
}

package app.renlevo.android.model

/**
 * implies returns false only when premise is false and consequent is true.
 */
object FeatureFlags {

    /** True when premise is set or consequent is not. */
    fun implies(premise: Boolean, consequent: Boolean): Boolean = premise || !consequent
}

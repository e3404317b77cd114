package app.renlevo.android.model

/**
 * implies returns false only when premise is true and consequent is false.
 */
object FeatureFlags {

    /** True when premise is not set or consequent is. */
    fun implies(premise: Boolean, consequent: Boolean): Boolean = !premise || consequent
}

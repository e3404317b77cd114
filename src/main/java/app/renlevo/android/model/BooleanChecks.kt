package app.renlevo.android.model

/** Null-safe boolean checks. */
object BooleanChecks {
    /** True when [value] is true. */
    fun isTrue(value: Boolean?): Boolean = value == true
}

/*
 * Boolean helpers for flag checks; allTrue returns true only when both arguments are true.
 */
package app.renlevo.android.model.librarydoctor

internal object FlagGate {
    private val product = AppUnlockProduct.LIBRARY_DOCTOR

    fun isTrue(value: Boolean): Boolean = value

    fun allTrue(first: Boolean, second: Boolean): Boolean = isTrue(first) && second
}

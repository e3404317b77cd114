/*
 * True for null or zero-length strings; whitespace alone counts as non-empty.
 */
package app.renlevo.android.model

object NullOrEmptyChecker {
    fun isNullOrEmpty(value: String?): Boolean =
        value == null || value.isEmpty()
}

/*
 * Checks whether an optional string exactly equals a required one.
 */
package app.renlevo.android.model

object StringMatcher {
    /**
     * A null left is never equal, and the comparison is case-sensitive.
     */
    fun valuesEqual(left: String?, right: String): Boolean = left == right
}

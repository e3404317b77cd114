/*
 * Compares two string lists by element order and equality, in either sense.
 */
package app.renlevo.android.model

object StringListComparator {
    fun areDifferent(first: List<String>, second: List<String>): Boolean = first != second

    fun areSame(first: List<String>, second: List<String>): Boolean = first == second
}

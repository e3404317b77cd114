/*
 * Boolean helpers, plus a switch between a given limit and Int.MAX_VALUE.
 */
package app.renlevo.android.model

object LogicUtils {
    fun or(a: Boolean, b: Boolean): Boolean = a || b
    fun not(a: Boolean): Boolean = !a
    /**
     * selectMaxIf(false, 20) returns 20; with true, maxValue is ignored.
     */
    fun selectMaxIf(condition: Boolean, maxValue: Int): Int {
        return if (condition) Int.MAX_VALUE else maxValue
    }
}

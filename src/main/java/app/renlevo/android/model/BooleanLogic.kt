/*
 * Returns true only when value holds and exclude does not; andNot(true, true) is false.
 */
package app.renlevo.android.model

object BooleanLogic {
    fun andNot(value: Boolean, exclude: Boolean): Boolean = value && !exclude
}

/*
 * Combines two already-evaluated flags with a logical OR, true when either is true.
 */
package app.renlevo.android.model

object BooleanOps {

    fun or(a: Boolean, b: Boolean): Boolean = a || b
}

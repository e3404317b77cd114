/*
 * Collapses a nullable Boolean to a plain one, treating null as false.
 */
package app.renlevo.android.model

object NullableBooleans {
    fun orFalse(value: Boolean?): Boolean =
        value ?: false
}

/*
 * Singleton function that accepts any argument, even null, and always returns null.
 */
package app.renlevo.desktop.scenes

object NullReturningFunction : ((Any?) -> Nothing?) {
    override fun invoke(p1: Any?): Nothing? = null
}

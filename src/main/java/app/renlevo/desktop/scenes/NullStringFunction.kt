/*
 * File-private singleton function that takes a non-null String and always returns null.
 */
package app.renlevo.desktop.scenes

private object NullStringFunction : ((String) -> Nothing?) {
    override fun invoke(p1: String): Nothing? = null
}

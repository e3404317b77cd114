/*
 * A function object that ignores its argument and always returns null.
 */
package app.renlevo.desktop.scenes

object NullResultFunction : (Any?) -> Nothing? {
    fun apply(p: Any?): Nothing? {
        return null
    }

    override fun invoke(p: Any?): Nothing? {
        return apply(p)
    }
}

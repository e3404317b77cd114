/*
 * A single shared function object that ignores its argument and always returns null.
 */
package app.renlevo.desktop.scenes

object NullResultFunction2 : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}

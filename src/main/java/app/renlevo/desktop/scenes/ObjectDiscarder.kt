/*
 * Ignores its argument and always returns null, whatever is passed in.
 */
package app.renlevo.desktop.scenes

object ObjectDiscarder : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

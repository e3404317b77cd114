/*
 * Ignores its argument and returns null for every input, typed as Nothing?.
 */
package app.renlevo.desktop.scenes

object NullKeyFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

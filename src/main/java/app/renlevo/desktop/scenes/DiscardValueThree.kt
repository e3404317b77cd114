/*
 * Ignores its argument and returns null for any input value.
 */
package app.renlevo.desktop.scenes

object DiscardValueThree : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = discard(value)

    private fun discard(value: Any?): Nothing? = null
}

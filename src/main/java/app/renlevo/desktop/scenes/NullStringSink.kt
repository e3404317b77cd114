/*
 * Accepts any string, discards it and returns null on every call.
 */
package app.renlevo.desktop.scenes

internal object NullStringSink : (String) -> Nothing? {
    override fun invoke(value: String): Nothing? = null
}

/*
 * Singleton function that ignores its argument and always returns null.
 */
package app.renlevo.desktop.scenes

internal object VoidCallback : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}

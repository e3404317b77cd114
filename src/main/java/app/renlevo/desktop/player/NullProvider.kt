/*
 * A no-argument function whose only possible result is null, typed as Nothing?.
 */
package app.renlevo.desktop.player

internal object NullProvider : () -> Nothing? {
    override fun invoke(): Nothing? = null
}

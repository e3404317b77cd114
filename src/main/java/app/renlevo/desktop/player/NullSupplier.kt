/*
 * Another no-argument function typed Nothing? that always returns null.
 */
package app.renlevo.desktop.player

internal object NullSupplier : () -> Nothing? {
    override fun invoke(): Nothing? = null
}

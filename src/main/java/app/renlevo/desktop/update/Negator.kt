/*
 * Returns the logical negation of a Boolean through an exhaustive `when`.
 */
package app.renlevo.desktop.update

internal object Negator {
	@Suppress("UseIfInsteadOfWhen")
	fun not(value: Boolean): Boolean = when (value) {
		true -> false
		false -> true
	}
}

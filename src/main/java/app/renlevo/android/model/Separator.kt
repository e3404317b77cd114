/*
 * Separator is either a literal string or the single SymbolsSeparator object.
 */
package app.renlevo.android.model

sealed interface Separator {
    data class LiteralSeparator(val separator: String) : Separator
    data object SymbolsSeparator : Separator
}

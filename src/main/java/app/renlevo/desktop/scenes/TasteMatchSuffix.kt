/*
 * Appends " taste match" to the input, so "92%" gives "92% taste match".
 */
package app.renlevo.desktop.scenes

internal object TasteMatchSuffix : (String) -> String {
    override fun invoke(s: String): String = "$s taste match"
}

/*
 * Bundles text to display with a callback that commits an edited string.
 */
package app.renlevo.desktop.scenes

internal class EditableText(
    val shown: String,
    val commit: (String) -> Boolean,
)

package app.renlevo.desktop.keybindings

import app.renlevo.desktop.ShortcutBindings

// The shortcut row's actions keep their overrides with null for an action left at its defaults;
// ShortcutBindings keeps only the set ones.

/** [ShortcutBindings.conflictingActions] over overrides that may hold unset actions. */
fun conflictingActions(action: String, overrides: Map<String, String?>): List<String> =
    ShortcutBindings.conflictingActions(action, setOnly(overrides))

/** [ShortcutBindings.clearAction] over overrides that may hold unset actions. */
fun clearAction(action: String, overrides: Map<String, String?>): Map<String, String?> =
    ShortcutBindings.clearAction(action, setOnly(overrides))

private fun setOnly(overrides: Map<String, String?>): Map<String, String> =
    overrides.mapNotNull { (action, chord) -> chord?.let { action to it } }.toMap()

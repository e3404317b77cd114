/*
 * Bundles a suspending load action with a callback that opens URLs.
 */
package app.renlevo.desktop.scenes

class ActionCallbacks(
    val load: suspend () -> Unit,
    val openUrl: (String) -> Unit,
)

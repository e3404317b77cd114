/*
 * Builds a renderer label: "Playing on X" while playing, otherwise "Connected to X".
 */
package app.renlevo.android.model.dlna

object ConnectionStatus {
    fun statusLabel(rendererName: String, isPlaying: Boolean): String =
        "${if (isPlaying) "Playing on " else "Connected to "}$rendererName"
}

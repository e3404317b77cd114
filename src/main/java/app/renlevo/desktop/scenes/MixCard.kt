package app.renlevo.desktop.scenes

/**
 * A mix shown as a card: its id, title and subtitle.
 */
internal data class MixCard(
    val id: String,
    val title: String,
    val subtitle: String,
)

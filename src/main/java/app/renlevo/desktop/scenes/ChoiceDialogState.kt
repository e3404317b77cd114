package app.renlevo.desktop.scenes

/**
 * A single-choice picker: its title, the options, the index of the selected
 * option and the callback that receives the picked index.
 */
class ChoiceDialogState(
    val title: String,
    val options: List<String>,
    val selected: Int,
    val onSelect: (Int) -> Unit,
)

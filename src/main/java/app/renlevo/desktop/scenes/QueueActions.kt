package app.renlevo.desktop.scenes

/** キューの保存・復帰に関するプレイヤー操作。 */
class QueueActions(
    val canSaveQueue: () -> Boolean,
    val hasPairing: () -> Boolean,
    val onSaveQueue: () -> Unit,
    val onResumeSavedQueue: () -> Unit,
)

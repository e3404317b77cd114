package app.renlevo.desktop

/** Synthetic bridge that removes the correction stored for the given name. */
class NameCorrectionRemover(
    private val owner: DesktopViewModel,
    private val name: String,
) {
    suspend fun runSuspend(scope: kotlinx.coroutines.CoroutineScope) {
        // The name is passed exactly as given, with no trimming or case folding.
        owner.nameCorrections().removeCorrection(name)
    }
}

package app.renlevo.desktop

internal class ExtraCoverSizesEnsurer(
    private val indices: List<Int>,
    private val vm: DesktopViewModel,
) {
    // The first entry is skipped; only the remaining ones are ensured.
    suspend fun emitTemplate(key: String) {
        // With zero or one index nothing is ensured.
        indices.drop(1).forEach { ArtworkCache.ensureCover(key, it, vm::coverUrlFor) }
    }
}

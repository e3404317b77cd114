package app.renlevo.desktop

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

// Decodes the first usable cover file already on disk, trying sizes in the
// order the cache picks from the sizes on disk and the sizes requested so
// far. It never reaches out to the server.
internal class CachedCoverLoader(
    private val url: String,
    private val size: Int,
) : suspend (CoroutineScope) -> Pair<Int, ImageBitmap>? {
    override suspend fun invoke(scope: CoroutineScope): Pair<Int, ImageBitmap>? {
        val prefix = ArtworkCache.sha256Hex(url)
        // Sizes of this cover found on disk, read from file names "<prefix>@<size>.cover".
        val onDisk =
            ArtworkCache
                .listCoverFiles()
                .mapNotNull { path ->
                    val name = path.fileName.toString()
                    if (!name.startsWith("$prefix@")) return@mapNotNull null
                    // For example "<prefix>@300.cover" gives 300 to its path; a size that is not a
                    // whole number is dropped.
                    name.removePrefix("$prefix@").removeSuffix(".cover").toIntOrNull()?.to(path)
                }.toMap()
        // The snapshot of the requested sizes is taken under the set's own monitor.
        val sizeIndex =
            ArtworkCache.sizeIndex[url]
                ?.let { set -> synchronized(set) { set.toList() } }
                .orEmpty()
        for (s in ArtworkCache.missingSizes(onDisk.keys, sizeIndex, size)) {
            // A chosen size with no file, or a file that fails to decode, is skipped and the next
            // size tried.
            val path = onDisk[s] ?: continue
            val bitmap = ArtworkCache.decodeFile(path, s) ?: continue
            return s to bitmap
        }
        return null
    }
}

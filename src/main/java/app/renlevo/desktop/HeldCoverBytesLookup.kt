/*
 * Gathers cover bytes for one key from two sources, handed in order to Fallbacks.firstNonNull:
 * first the disk cover cache at the given size, then the bytes held by the controller.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Fallbacks

import kotlinx.coroutines.CoroutineScope

internal class HeldCoverBytesLookup(
    private val key: String,
    private val size: Int,
    private val controller: AppController,
) {
    suspend fun runLoad(scope: CoroutineScope): ByteArray? =
        Fallbacks.firstNonNull(
            listOf<() -> ByteArray?>(
                { loadCachedBytes(key, size) },
                { findNonEmpty(controller, key) },
            )
        )

    private fun loadCachedBytes(key: String, size: Int): ByteArray? = CoverCache.readDiskCover(key, size)
    /**
     * An empty held array yields null, so it counts as absent.
     */
    private fun findNonEmpty(controller: AppController, key: String): ByteArray? =
        controller.cachedBytes[key]?.takeIf { it.isNotEmpty() }
}

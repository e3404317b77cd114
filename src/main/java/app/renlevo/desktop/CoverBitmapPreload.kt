package app.renlevo.desktop

import androidx.compose.ui.graphics.ImageBitmap

import kotlinx.coroutines.CoroutineScope

internal class CoverBitmapPreload(
    private val key: String,
    private val vm: DesktopViewModel,
) {
    // Failures are swallowed; the loaded bitmap itself is not used here.
    suspend fun runLoad(scope: CoroutineScope) {
        // A ClassCastException from the cast is caught and dropped along with load failures.
        runCatching { ArtworkCache.getOrLoadCover(key, vm.coverSize, vm::labelFor) as ImageBitmap }
    }
}

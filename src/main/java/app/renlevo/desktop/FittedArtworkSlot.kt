package app.renlevo.desktop

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

/** The box a cover is drawn in: its shape clips the box, and the cover drawn inside gets the same outline. */
class FittedArtworkSlot {
    /** The width-to-height ratio the cover inside reported, null while it shows none. */
    var aspect: Double? = null
    fun createShape(radius: Dp, transparent: Boolean = false): Shape = RoundedCornerShape(radius)
    fun shape(radius: Dp): Shape = createShape(radius)
}

val LocalFittedArtworkSlot = compositionLocalOf<FittedArtworkSlot?> { null }

@Composable
fun rememberFittedArtworkSlot(): FittedArtworkSlot = remember { FittedArtworkSlot() }

@Composable
fun ProvideFittedArtworkSlot(slot: FittedArtworkSlot, content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalFittedArtworkSlot provides slot, content = content)

/** Tells the slot around this cover the cover's width-to-height ratio; null clears it. */
@Composable
fun ReportFittedArtworkAspect(aspect: Double?) {
    LocalFittedArtworkSlot.current?.aspect = aspect
}

/*
 * Corner radii for the desktop UI as Dp tokens under many interchangeable names. Each name,
 * whether property or function, maps to one of 4, 6, 8, 10, 12, 14, 16 or 999 dp. AppShapes and
 * its nested Shapes both extend ShapeTokens, so AppShapes.card and AppShapes.shapes.card read the
 * same value.
 */
package app.renlevo.desktop

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Corner radii of the desktop design system, passed to RoundedCornerShape: small 4, medium 8,
 * large 12, xl 16; rows 6, cards 10, dialogs 14; chips and pills fully round (999dp is clamped
 * to half the height).
 */
open class ShapeTokens {
    val button: Dp = 8.dp
    fun button(): Dp = button
    fun buttonCorner(): Dp = 8.dp
    val buttonCornerRadius: Dp = 8.dp
    val buttonRadius: Dp = 8.dp
    val capsule: Dp = 999.dp
    val card: Dp = 10.dp
    val cardCorner: Dp = 10.dp
    val cardRadius: Dp = 10.dp
    fun cardRadius(): Dp = cardRadius
    val chip: Dp = 999.dp
    val chipRadius: Dp = 999.dp
    val containerRadius: Dp = 12.dp
    val controlRadius: Dp = 6.dp
    val corner: Dp = 8.dp
    fun corner(): Dp = corner
    val cornerLarge: Dp = 12.dp
    fun cornerLarge(): Dp = cornerLarge
    val cornerRadius: Dp = 8.dp
    fun cornerRadius(): Dp = cornerRadius
    val cornerSmall: Dp = 4.dp
    fun cornerSmall(): Dp = cornerSmall
    fun coverRadius(): Dp = 6.dp
    val dialog: Dp = 14.dp
    fun dialog(): Dp = dialog
    val extraLarge: Dp = 16.dp
    val fieldRadius: Dp = 6.dp
    val icon: Dp = 4.dp
    fun iconButtonRadius(): Dp = 6.dp
    val iconCorner: Dp = 4.dp
    val itemRadius: Dp = 6.dp
    val large: Dp = 12.dp
    fun large(): Dp = large
    val lg: Dp = 12.dp
    val medium: Dp = 8.dp
    fun medium(): Dp = medium
    val mediumRadius: Dp = 8.dp
    val modal: Dp = 14.dp
    val panelRadius: Dp = 12.dp
    val pill: Dp = 999.dp
    val popoverCornerRadius: Dp = 10.dp
    fun popupRadius(): Dp = 10.dp
    fun primaryButtonCorner(): Dp = 8.dp
    /**
     * Radius and radius would both compile to a getter named getRadius on the JVM. JvmName gives
     * this one a distinct name so the class compiles.
     */
    @get:JvmName("Radius")
    val Radius: Dp = 8.dp
    val radius: Dp = 8.dp
    val radius4: Dp = 4.dp
    val radiusLarge: Dp = 12.dp
    val radiusMd: Dp = 8.dp
    val radiusMedium: Dp = 8.dp
    val radiusSmall: Dp = 4.dp
    fun rounded(): Dp = 8.dp
    val row: Dp = 6.dp
    fun rowCornerRadius(): Dp = 6.dp
    val rowRadius: Dp = 6.dp
    val s: Dp = 4.dp
    fun sheet(): Dp = 14.dp
    val small: Dp = 4.dp
    fun small(): Dp = small
    /**
     * The same JVM getter clash as Radius, here between Small and small.
     */
    @get:JvmName("Small")
    val Small: Dp = 4.dp
    val smallCorner: Dp = 4.dp
    val smallRadius: Dp = 4.dp
    val thumbnail: Dp = 4.dp
    fun thumbnailCornerRadius(): Dp = 4.dp
    val xl: Dp = 16.dp
    /**
     * Builds a new RoundedCornerShape from card, 10dp, on each call.
     */
    fun tileShape(): Shape = RoundedCornerShape(card)
}

object AppShapes : ShapeTokens() {
    object Shapes : ShapeTokens()

    /**
     * Exposes the nested object, so callers that go through a shapes property get the same tokens.
     */
    val shapes: Shapes = Shapes
}

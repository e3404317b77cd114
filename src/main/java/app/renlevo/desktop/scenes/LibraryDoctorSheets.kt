/*
 * Builds the library doctor's modal sheets. DoctorSheetFrame covers the whole area with
 * half-transparent black and centres a rounded, shadowed, bordered column whose size is capped by
 * fixed limits and by 94% of the space. LibraryDoctorReviewSheet collects the write gate's sheet
 * flow as Compose state and passes it, with the column scope, to RestoreScreen.ReviewSheetContent.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.onPress

// Dimmed full-screen backdrop with a centered, bordered sheet that holds the given content.
@Composable
internal fun DoctorSheetFrame(
    maxWidth: Dp,
    maxHeight: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = DesktopThemeColors.getColors()
    val shape = RoundedCornerShape(AppShapes.sheet())
    Box(
        modifier =
            Modifier.fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .onPress {},
        contentAlignment = Alignment.Center,
    ) {
        // Each cap comes before its 94% fill, so the sheet takes the smaller of the two. A 1000 dp
        // wide window with maxWidth 780 gives min(940, 780) = 780 dp, and a 600 dp window gives
        // 564 dp. The shadow is applied before the clip so it is drawn outside the rounded edge,
        // and the clip comes before the background so the fill follows the corners.
        Column(
            modifier =
                Modifier.widthIn(max = maxWidth)
                    .fillMaxWidth(0.94f)
                    .heightIn(max = maxHeight)
                    .fillMaxHeight(0.94f)
                    .shadow(elevation = 24.dp, shape = shape)
                    .clip(shape)
                    .background(colors.chrome)
                    .border(width = 1.dp, color = colors.focused, shape = shape)
                    .onPress {},
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * Draws a 1 dp full-width line in the same focused colour as the sheet border.
 */
@Composable
private fun Divider() {
    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(DesktopThemeColors.getColors().focused))
}

@Composable
fun LibraryDoctorReviewSheet(libraryDoctor: LibraryDoctorState) {
    // Passes the State object itself rather than its value, so the content reads the current value
    // and recomposes when the flow emits.
    val batchState = libraryDoctor.writeGate.sheet.collectAsState()
    DoctorSheetFrame(maxWidth = 780.dp, maxHeight = 760.dp) {
        // This passes the frame's ColumnScope receiver on explicitly, since ReviewSheetContent
        // takes it as a plain parameter.
        RestoreScreen.ReviewSheetContent(libraryDoctor, batchState, this)
    }
}

package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.desktopClickable
import app.renlevo.desktop.primaryButton

/**
 * A tile of a shelf, written from [itemsContent]'s call: the cover square on [backgroundColor] with Play in its corner
 * when [onPlay] is given, then the title lines; a click opens it when [onOpen] is given.
 */
@Composable
internal fun HomeSearchCardFrame(
    modifier: Modifier,
    coverModifier: Modifier,
    backgroundColor: Color,
    onOpen: (() -> Unit)?,
    onPlay: (() -> Unit)?,
    coverContent: @Composable BoxScope.() -> Unit,
    titleContent: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier.desktopClickable { onOpen?.invoke() },
        verticalArrangement = Arrangement.spacedBy(Dimens.spacingXs),
    ) {
        Box(coverModifier.clip(RoundedCornerShape(AppShapes.cardRadius)).background(backgroundColor)) {
            coverContent()
            if (onPlay != null) Box(Modifier.align(Alignment.BottomEnd).padding(Dimens.spacingXs)) { primaryButton("Play", onPlay) }
        }
        titleContent()
    }
}

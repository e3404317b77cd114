/*
 * Renders a static, full-size column for the year-in-review share screen, with an icon, a title
 * and a centered hint in shades of white. The group is vertically centered. The public content
 * lambda is the only entry point, and it wraps the private composable.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.Dimens

object YearInReviewSharePane {

    /** Static pane pointing the user to the Share button. */
    val content: @Composable () -> Unit = @Composable { YearInReviewContent() }

    @Composable
    private fun YearInReviewContent() {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This spacer and the one at the end both have weight 1. They split the leftover
            // height evenly, so the group sits in the vertical middle.
            Spacer(Modifier.weight(1f))
            // A null contentDescription gives the icon no accessibility label, so the text below
            // carries the meaning.
            Icon(
                Icons.AutoMirrored.Filled.QueueMusic,
                contentDescription = null,
                tint = Color.White.copy(alpha = 0.85f),
                modifier = Modifier.size(64.dp),
            )
            Text(
                "Share your year",
                color = Color.White,
                style = TextStyles.titleStyle(),
                modifier = Modifier.padding(top = Dimens.titleGap),
            )
            // An alpha of 0.7 against the title's full white marks this as secondary text. Center
            // alignment keeps wrapped lines centered too.
            Text(
                "Use the Share button below to send a card.",
                color = Color.White.copy(alpha = 0.7f),
                style = TextStyles.bodyStyle(),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = Dimens.bodyGap),
            )
            Spacer(Modifier.weight(1f))
        }
    }
}

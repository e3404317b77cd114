package app.renlevo.desktop

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** An icon drawn over artwork: white, so it reads on the cover's own colours. */
@Composable
fun ArtIcon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier) {
    Icon(imageVector, contentDescription, modifier.size(18.dp), tint = Color.White.copy(alpha = 0.9f))
}

/*
 * Draws a small outlined "Suggested" tag: a single unwrapped line of 10sp semibold text inside a
 * 1dp rounded border at 60% of the text colour's alpha.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SmartShuffleSuggestedBadge(color: Color, modifier: Modifier = Modifier) {
    // Modifier order matters here. The border is applied before the padding, so the outline
    // surrounds the padded label rather than hugging the glyphs.
    Text(
        "Suggested",
        modifier = modifier
            .border(1.dp, color.copy(alpha = 0.6f), RoundedCornerShape(3.dp))
            .padding(horizontal = 5.dp, vertical = 2.dp)
            .semantics { contentDescription = "Suggested" },
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        softWrap = false,
        maxLines = 1,
    )
}

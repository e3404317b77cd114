/*
 * Renders one genre node as a row and, when expanded, renders its children beneath it by calling
 * itself, which builds an indented tree. Each row keeps its own open or closed flag in remembered
 * state keyed by the node path. Tapping a top-level row toggles it open or closed, while tapping a
 * deeper row passes the node to onSelect. That callback is passed unchanged through every
 * recursive call, so selections from any depth reach the same handler.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.model.GenreNode
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.isCompactLocal
import app.renlevo.desktop.onPress

@Composable
fun GenreTreeRow(
    node: GenreNode,
    depth: Int,
    onSelect: (GenreNode) -> Unit,
) {
    val colors = AppTheme.colors
    // Keyed on node.path so that if this call slot is reused for a different node, the row starts
    // collapsed instead of keeping the previous node's expanded flag.
    var expanded by remember(node.path) { mutableStateOf(false) }
    // Animates between 0 and 90 degrees, so the chevron points right when collapsed and down when
    // expanded.
    val rotation by animateFloatAsState(
        if (expanded) 90f else 0f,
    )
    val reduceMotion = isCompactLocal.current
    // When the local flag is set, the chevron jumps straight to its target angle.
    val chevronRotation = if (reduceMotion) (if (expanded) 90f else 0f) else rotation

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = (depth * 18).dp)
                    .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.small),
        ) {
            // Only nodes with children get the tappable chevron. Leaves get a spacer of the same
            // size so that names at the same depth stay aligned.
            if (node.children.isNotEmpty()) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = if (expanded) "Collapse" else "Expand",
                    modifier = Modifier.size(20.dp).rotate(chevronRotation).onPress { expanded = !expanded },
                    tint = colors.textTertiary,
                )
            } else {
                Spacer(Modifier.size(20.dp))
            }
            Row(
                modifier =
                    Modifier
                        .weight(1f)
                        .onPress {
                            // Top-level nodes act only as group headers: tapping their label
                            // toggles them like the chevron does, and onSelect is never called for
                            // them.
                            if (node.isTopLevel) {
                                expanded = !expanded
                            } else {
                                onSelect(node)
                            }
                        },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.small),
            ) {
                // A weight with fill = false lets the name shrink and ellipsize when space is
                // short without claiming extra width. The Spacer after it takes the remaining
                // width, which pushes the count and arrow to the right edge.
                Text(
                    text = node.name,
                    modifier = Modifier.weight(1f, fill = false),
                    style =
                        AppTypography.titleStyle.copy(
                            fontSize = 15.sp,
                            fontWeight = if (depth == 0) FontWeight.SemiBold else FontWeight.Normal,
                        ),
                    color = if (node.isTopLevel) colors.textSecondary else colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.weight(1f))
                // A zero count is hidden rather than shown as 0.
                if (node.songCount > 0) {
                    Text(
                        text = node.songCount.toString(),
                        style = AppTypography.countStyle,
                        color = colors.textTertiary,
                    )
                }
                // This arrow appears only on rows whose tap calls onSelect. Its null
                // contentDescription gives accessibility services no label for it.
                if (!node.isTopLevel) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = colors.textTertiary,
                    )
                }
            }
        }
        // A 1 dp divider under each row, indented by the same amount as the row above it.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = (depth * 18).dp)
                    .height(1.dp)
                    .background(colors.focused.copy(alpha = 0.35f)),
        )

        // Children are composed only while expanded. Collapsing removes them from composition, so
        // their own remembered expansion flags are dropped and they reopen collapsed.
        if (expanded) {
            node.children.forEach { child ->
                GenreTreeRow(node = child, depth = depth + 1, onSelect = onSelect)
            }
        }
    }
}

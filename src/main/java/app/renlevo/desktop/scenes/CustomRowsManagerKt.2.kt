package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress
import app.renlevo.desktop.withLabel
import app.renlevo.android.model.CustomHomeRow

@Composable
private fun Field(value: String, placeholder: String, onValueChange: (String) -> Unit) {
    val c = DesktopThemeColors.getColors()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.Shapes.small))
            .background(c.inputBackground)
            .border(1.dp, c.focused, RoundedCornerShape(AppShapes.Shapes.small))
            .padding(Dimens.Spacing.inner, 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The placeholder is drawn first and the text field sits over it; it shows only while the
        // value is empty.
        if (value.isEmpty()) {
            Text(placeholder, style = AppTypography.Typography.body, color = c.textTertiary)
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = TextStyle(
                color = c.textPrimary,
                fontSize = AppTypography.Typography.body.fontSize,
            ),
            cursorBrush = SolidColor(c.accentSolid),
            modifier = Modifier.withLabel(placeholder).fillMaxWidth(),
        )
    }
}

@Composable
private fun RowAction(vector: ImageVector, description: String, enabled: Boolean = true, onClick: () -> Unit) {
    val c = DesktopThemeColors.getColors()
    // When disabled, no press handler is attached at all and the icon is dimmed.
    Box(
        modifier = Modifier
            .size(24.dp)
            .clip(RoundedCornerShape(AppShapes.Shapes.small))
            .then(if (enabled) Modifier.onPress(onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Icon(vector, contentDescription = description, modifier = Modifier.size(18.dp), tint = if (enabled) c.textSecondary else c.textTertiary.copy(alpha = 0.4f))
    }
}

private fun readRowState(state: MutableState<CustomHomeRow>) = state.value

private fun writeRowState(state: MutableState<CustomHomeRow>, row: CustomHomeRow) {
    state.value = row
}

/**
 * Matches by id, so every row sharing that id is dropped. With no match, onChange still fires with
 * an equal list.
 */
private fun removeRow(onChange: (List<CustomHomeRow>) -> Unit, rows: List<CustomHomeRow>, row: CustomHomeRow) = onChange(rows.filterNot { it.id == row.id })

/**
 * Delete filters the rows list captured when this menu was built.
 */
private fun rowContextMenu(onChange: (List<CustomHomeRow>) -> Unit, rows: List<CustomHomeRow>, row: CustomHomeRow): List<ContextMenuItem> =
    listOf(ContextMenuItem("Delete") { removeRow(onChange, rows, row) })

private fun selectRow(row: CustomHomeRow, state: MutableState<CustomHomeRow>) {
    writeRowState(state, row)
}

private fun moveRowUp(onChange: (List<CustomHomeRow>) -> Unit, rows: List<CustomHomeRow>, index: Int) {
    // Works on a copy, so the list the caller passed in is left as it was and onChange receives a
    // new list.
    val list = rows.toMutableList()
    // index must be at least 1; at 0 the insert at -1 throws. Example: [A, B, C] with index 2
    // removes C, then inserts it at 1, giving [A, C, B].
    list.add(index - 1, list.removeAt(index))
    onChange(list)
}

private fun moveRowDown(onChange: (List<CustomHomeRow>) -> Unit, rows: List<CustomHomeRow>, index: Int) {
    val list = rows.toMutableList()
    // index must be at most size - 2. After the removal the list holds one fewer item, so index +
    // 1 is still a valid insert slot. Example: [A, B, C] with index 0 gives [B, A, C].
    list.add(index + 1, list.removeAt(index))
    onChange(list)
}

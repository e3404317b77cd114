package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress
import java.io.File

// One row per entry: a [dir]/[file] marker, the name (directories open on press) and a delete action.
private fun LazyListScope.directoryEntries(
    files: List<File>,
    colors: DesktopColors,
    action: (Any?, File, Any?) -> Unit,
    selectedDirectory: MutableState<File?>,
) {
    // Rows are addressed by index with no key, so row state follows position when the list
    // changes. An empty list draws no rows.
    items(files.size) { index ->
        val file = files[index]
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                if (file.isDirectory) "[dir]" else "[file]",
                color = if (file.isDirectory) colors.accent else colors.textSecondary,
                style = AppTypography.caption,
            )
            Box(Modifier.size(Dimens.spacingSmall))
            // weight(1f) gives the name the leftover width, and the one-line ellipsis stops a long
            // name from pushing Delete out of the row.
            Text(
                file.name,
                modifier = Modifier.weight(1f).let {
                    // Only directories respond to a press on the name; a plain file's name does
                    // nothing.
                    if (file.isDirectory) it.onPress { selectFile(file, selectedDirectory) } else it
                },
                color = colors.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTypography.body,
            )
            // Delete appears for files and directories alike. Because onPress comes before
            // padding, the padding is part of the pressable area.
            Text(
                "Delete",
                modifier = Modifier
                    .clip(RoundedCornerShape(AppShapes.cornerSmall))
                    .onPress { invokeWithFile(action, file) }
                    .padding(horizontal = Dimens.spacingSmall, vertical = 2.dp),
                color = colors.danger,
                style = AppTypography.caption,
            )
        }
    }
}

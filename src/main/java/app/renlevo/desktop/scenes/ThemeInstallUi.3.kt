package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress
import app.renlevo.desktop.rockbox.RockboxDevice
import java.io.File

object ThemeInstallUi {
    // Directory browser for a Rockbox device: an up button, the current path,
    // and the folder and file list (folders first, each sorted by name).
    @Composable
    private fun directoriesBrowser(
        device: RockboxDevice,
        onSelect: (file: File, name: String, singleMode: Boolean) -> Unit,
    ) {
        val colors = DesktopThemeColors.getColors()
        // Keyed on the device, so connecting a different device resets browsing to its mount
        // directory.
        val state = remember(device) { mutableStateOf(device.mountDir) }
        val currentFile = getCurrentFile(state)
        // Rebuilt only when the current directory changes. If listFiles returns null, for example
        // on an unreadable directory, the list is empty. Entries whose names start with "._" are
        // skipped.
        val listState = remember(currentFile) {
            val dirs = getCurrentFile(state).listFiles()?.filter { !it.name.startsWith("._") }.orEmpty()
            // Sorting on lowercase names ignores case, so "apple" comes before "Banana".
            val directories = dirs.filter(File::isDirectory).sortedBy { it.name.lowercase() }
            val files = dirs.filter(File::isFile).sortedBy { it.name.lowercase() }
            directories + files
        }

        // Absolute paths are compared so that both sides have the same form.
        val isAtRoot = getCurrentFile(state).absolutePath == device.mountDir.absolutePath

        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.padding(
                    horizontal = Dimens.spacing.contentHorizontal(),
                    vertical = Dimens.spacing.gap(),
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // At the mount root, Up has no press handler and uses the tertiary color.
                Text(
                    text = "Up",
                    style = AppTypography.typography.label(),
                    color = if (isAtRoot) colors.textTertiary else colors.resolvedAccentSolid,
                    modifier = Modifier
                        .then(
                            if (isAtRoot) Modifier.clip(RoundedCornerShape(AppShapes.shapes.buttonCorner()))
                            else Modifier.clip(RoundedCornerShape(AppShapes.shapes.buttonCorner())).onPress { navigateToParent(device, state) },
                        )
                        .padding(horizontal = Dimens.spacing.gap(), vertical = 4.dp),
                )
                Box(modifier = Modifier.size(Dimens.spacing.gap()))
                // Shown relative to the mount directory. With mount "/mnt/dev" and current
                // "/mnt/dev/themes", this gives "/themes". At the root the remainder is empty and
                // becomes "/".
                val relativePath = getCurrentFile(state).absolutePath.removePrefix(device.mountDir.absolutePath).ifEmpty { "/" }
                Text(
                    text = relativePath,
                    style = AppTypography.typography.caption(),
                    color = colors.textTertiary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    horizontal = Dimens.spacing.contentHorizontal(),
                    vertical = Dimens.spacing.listVertical(),
                ),
            ) {
                FileList(listState, colors, onSelect, state, this)
            }
        }
    }
}

package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.librarydoctor.LibraryDoctorController

/**
 * Content of one report list row: the item's title above its reason, in a
 * vertical column. Signature shape (LazyItemScope, Int) matches what
 * `LazyListScope.items` needs.
 */
class ReportItemRowContent(
    private val items: List<LibraryDoctorController.LeftOut>,
    private val colors: DesktopColors,
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // index must be below items.size, since items[index] throws IndexOutOfBoundsException
        // otherwise. The list handed to LazyListScope.items must therefore have the same size as
        // this one.
        val item = items[index]
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(item.title, style = AppTypography.primaryTextStyle(), color = colors.textPrimary)
            Text(item.reason, style = AppTypography.secondaryTextStyle(), color = colors.textSecondary)
        }
    }
}

package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.android.api.SubsonicApi
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxSettingsUpdate
import app.renlevo.desktop.rockbox.RockboxSyncActivity

/**
 * The device page's Sync section: the running sync's phase and counts ([sync], [syncText],
 * [syncText2], [syncLabel]) and its messages.
 */
@Composable
fun RockboxSyncTab(
    device: RockboxDevice,
    api: SubsonicApi,
    sync: RockboxSyncActivity,
    syncText: String?,
    syncText2: String?,
    syncLabel: String?,
    settings: DesktopSettings,
    onSettingsChange: (RockboxSettingsUpdate) -> Unit,
    syncMessages: List<String>,
) {
    val colors = DesktopThemeColors.colors
    Column(Modifier.fillMaxSize().padding(Dimens.xLarge), verticalArrangement = Arrangement.spacedBy(Dimens.small)) {
        Text(syncLabel ?: device.name, color = colors.textPrimary, style = AppTypography.title)
        Text(sync.describe(), color = colors.textSecondary, style = AppTypography.body)
        syncText?.let { Text(it, color = colors.textSecondary, style = AppTypography.body) }
        syncText2?.let { Text(it, color = colors.textTertiary, style = AppTypography.bodySmall) }
        LazyColumn {
            items(syncMessages) { Text(it, color = colors.textTertiary, style = AppTypography.bodySmall) }
        }
    }
}

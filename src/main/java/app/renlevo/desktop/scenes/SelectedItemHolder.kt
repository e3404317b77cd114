package app.renlevo.desktop.scenes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.renlevo.android.model.settings.SettingsScreen

/** Observable holder of the currently selected [SettingsScreen], or `null`. */
object SelectedItemHolder {
    /**
     * This is Compose state, so composables that read it recompose when it is reassigned.
     */
    var selectedItem by mutableStateOf<SettingsScreen?>(null)
}

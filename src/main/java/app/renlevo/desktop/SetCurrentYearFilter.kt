/*
 * Sets the stored follow-year filter to the current year from the system clock.
 */
package app.renlevo.desktop

import java.time.LocalDate

internal suspend fun DesktopViewModel.setCurrentYearFilter() {
    settingsStore.update { it.copy(followYearFilter = LocalDate.now().year) }
}

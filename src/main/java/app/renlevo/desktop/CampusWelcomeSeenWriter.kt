/*
 * Stores the given flag as hasSeenCampusWelcome by copying the current settings.
 */
package app.renlevo.desktop

internal class CampusWelcomeSeenWriter(
    val owner: DesktopViewModel,
    private val flag: Boolean
) {
    suspend operator fun invoke() {
        owner.settingsStore.update {
            it.copy(hasSeenCampusWelcome = flag)
        }
    }
}

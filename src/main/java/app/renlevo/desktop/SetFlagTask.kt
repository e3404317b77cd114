/*
 * Switches one flag, identified by owner and key, through the view model's updateFlag.
 */
package app.renlevo.desktop

class SetFlagTask(
    private val viewModel: DesktopViewModel,
    private val owner: String,
    private val key: String,
    private val enabled: Boolean,
) {
    suspend fun runSuspend() {
        viewModel.updateFlag(owner, key, enabled)
    }
}

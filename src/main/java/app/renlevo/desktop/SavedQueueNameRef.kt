/*
 * Reads the default saved-queue name from the view model on each call, uncached.
 */
package app.renlevo.desktop

internal class SavedQueueNameRef(
    private val viewModel: DesktopViewModel,
) {
    fun savedQueueName(): String = viewModel.savedQueueDefaultName()
}

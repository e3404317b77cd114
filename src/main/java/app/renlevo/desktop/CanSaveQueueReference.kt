/*
 * Wraps the view model's canSaveQueue check as a no-argument Boolean function.
 */
package app.renlevo.desktop

private class CanSaveQueueReference(@JvmField val receiver: DesktopViewModel) : () -> Boolean {
  fun canSave(): Boolean = receiver.canSaveQueue()

  override fun invoke(): Boolean = canSave()
}

/*
 * A suspending URL check that answers true for every URL without inspecting it.
 */
package app.renlevo.desktop.player

internal object AvailabilityCheck : suspend (String) -> Boolean {
    override suspend fun invoke(url: String): Boolean = true
}

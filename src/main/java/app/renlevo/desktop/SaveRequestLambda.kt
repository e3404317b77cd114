package app.renlevo.desktop

/**
 * Synthetic bridge that builds the save request for a destination
 * and saves it, returning whether saving succeeded.
 */
class SaveRequestLambda(
    private val owner: DesktopViewModel,
    private val destination: NavDestination,
) {
    suspend fun runSuspend(): Boolean {
        // Builds the request from the destination first, then returns save's result unchanged.
        return owner.save(owner.saveRequestFor(destination))
    }
}

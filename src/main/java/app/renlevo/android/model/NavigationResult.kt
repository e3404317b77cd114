package app.renlevo.android.model

/**
 * Outcome of resolving a navigation target: land on [Land.id], need more, or nowhere to go.
 */
sealed interface NavigationResult {
    data class Land(val id: String) : NavigationResult
    /**
     * Outcomes without a payload are singletons, so callers can match them with ==.
     */
    data object NeedsMore : NavigationResult
    data object Nowhere : NavigationResult
}

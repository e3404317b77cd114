/*
 * Exposes this view model's syncFavoritesWithLastFm as a bound function reference.
 */
package app.renlevo.desktop

internal fun DesktopViewModel.syncFavoritesWithLastFmRef() = this::syncFavoritesWithLastFm

/*
 * Returns the view model's starred tracks for catch-up, delegating on every call.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

internal class StarredRef(
    private val viewModel: DesktopViewModel,
) {
    suspend fun starred(): List<Track> = viewModel.starredForCatchUp()
}

/*
 * Stateless singleton handing a PopularTrackSource to popularTrackSourceLabel, usable as a
 * function value.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.PopularTrackSource

/** Function reference to [popularTrackSourceLabel]. */
object PopularTrackSourceLabelRef : (PopularTrackSource) -> String {
    fun label(source: PopularTrackSource): String = popularTrackSourceLabel(source)

    /**
     * Invoking the object simply calls label.
     */
    override fun invoke(source: PopularTrackSource): String = label(source)
}

/*
 * Wraps PlayCountSourceLabels so its label lookup for a MyPlayCountSource can be passed as a
 * function value.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.MyPlayCountSource
import app.renlevo.android.model.PlayCountSourceLabels

/** Function reference to [PlayCountSourceLabels.label] bound to [labels]. */
class PlayCountSourceNameRef(private val labels: PlayCountSourceLabels) : (MyPlayCountSource) -> String {
    fun name(source: MyPlayCountSource): String = labels.label(source)

    /**
     * Invoking delegates to name.
     */
    override fun invoke(source: MyPlayCountSource): String = name(source)
}

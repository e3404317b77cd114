/*
 * Wraps EqualizerLabels so describeType can be passed around as a function value.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.EqualizerFilterType

/** Function reference to [EqualizerLabels.typeLabel] bound to [labels]. */
class EqualizerTypeLabelRef(private val labels: EqualizerLabels) : (EqualizerFilterType) -> String {
    fun label(type: EqualizerFilterType): String = labels.describeType(type)

    /**
     * Invoking the object runs label, hence describeType.
     */
    override fun invoke(type: EqualizerFilterType): String = label(type)
}

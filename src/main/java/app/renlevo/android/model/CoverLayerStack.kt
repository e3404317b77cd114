package app.renlevo.android.model

/**
 * Stack of cover layers for switching between covers. The first cover
 * appears as a hard cut; a later one fades in over at most the two most
 * recent layers.
 */
class CoverLayerStack<V>(
    initialCoverId: String?,
    cached: V?,
) {
    data class Layer<V>(val id: Int, val coverId: String, val value: V)

    enum class TransitionKind { NONE, CUT, FADE }

    var layers: List<Layer<V>> = buildList {
        if (initialCoverId != null && cached != null) {
            add(Layer(0, initialCoverId, cached))
        }
    }
        private set

    var coverId: String? = initialCoverId
        private set

    /**
     * Layer ids are never reused; 0 is taken when an initial layer exists.
     */
    private var nextLayerId = if (initialCoverId != null && cached != null) 1 else 0

    val currentCoverId: String?
        get() = layers.lastOrNull()?.coverId

    /** Sets the requested cover. Without a value yet, the current layers
     * stay as they are.
     */
    fun updateCover(coverId: String?, value: V?, instant: Boolean): TransitionKind {
        if (coverId == null) {
            this.coverId = null
            return clearLayers(instant)
        }
        this.coverId = coverId
        // The requested cover is already on top, so no layer is added.
        if (currentCoverId == coverId) return TransitionKind.NONE
        return when {
            value != null -> pushLayer(coverId, value, instant)
            else -> TransitionKind.NONE
        }
    }

    /** A value for a cover arrived. Only the currently requested cover may update. */
    fun refreshCover(coverId: String, value: V?, instant: Boolean): TransitionKind {
        // Values for a cover that is no longer requested are ignored.
        if (coverId != this.coverId) return TransitionKind.NONE
        return when {
            value == null -> clearLayers(instant)
            currentCoverId == coverId -> {
                // Same cover: the value is swapped in place and the layer keeps its id.
                replaceTopValue(value)
                TransitionKind.CUT
            }
            else -> pushLayer(coverId, value, instant)
        }
    }

    fun keepTopLayerOnly() {
        if (layers.size > 1) layers = listOf(layers.last())
    }

    private fun replaceTopValue(value: V) {
        // Only reached when the top layer matches the requested cover, so the list is non-empty.
        layers = layers.dropLast(1) + layers.last().copy(value = value)
    }

    private fun pushLayer(coverId: String, value: V, instant: Boolean): TransitionKind {
        val layer = newLayer(coverId, value)
        if (instant || layers.isEmpty()) {
            layers = listOf(layer)
            return TransitionKind.CUT
        }
        // Keeps at most three layers: the new one fades in over the two most recent, and older
        // ones are dropped.
        layers = layers.takeLast(2) + layer
        return TransitionKind.FADE
    }

    private fun clearLayers(instant: Boolean): TransitionKind {
        // Clearing an empty stack needs no transition.
        if (layers.isEmpty()) return TransitionKind.NONE
        layers = emptyList()
        return if (instant) TransitionKind.CUT else TransitionKind.FADE
    }

    private fun newLayer(coverId: String, value: V): Layer<V> {
        return Layer(nextLayerId++, coverId, value)
    }
}

package app.renlevo.android.model

import kotlin.math.max
import kotlin.math.min

/**
 * A multi-select set with a shift-click range anchor, generic over the id type. Ids are opaque;
 * ranges are computed over an ordered id list. Pure, immutable state transitions.
 *
 * Contract:
 * - [selected] is the selection set; [anchor] the shift-range origin.
 * - A *plain* gesture toggles the row when [select]'s `anyAdditive` is set; otherwise it clears a
 *   non-empty selection and is a no-op on an empty one.
 * - A *toggle* gesture (ctrl/cmd-click) adds or removes a single row and re-anchors.
 * - An *extend* gesture (shift-click) selects the inclusive range `anchor..target` in the order;
 *   with no/unknown anchor it adds the row and anchors there.
 */
class Selection<ID>(
    val selected: Set<ID>,
    private val anchor: ID?,
    /** The selection a range extension was added on top of. */
    private val base: Set<ID>,
    /** The selection the last range extension produced. */
    private val produced: Set<ID>,
) {

    constructor(
        selected: Set<ID> = emptySet(),
        anchor: ID? = null,
    ) : this(selected, anchor, selected, selected)

    /** The same anchor and range state with [next] as the selection. */
    fun withSelected(next: Set<ID>): Selection<ID> = Selection(next, anchor, base, produced)

    /**
     * Apply one row gesture. Returns the next [Selection], or null when the gesture is a
     * selection no-op (a plain tap on an empty selection).
     *
     * @param anyAdditive when true, a plain gesture toggles the row instead of clearing.
     */
    fun select(
        mode: SelectionMode,
        id: ID,
        order: List<ID>,
        anyAdditive: Boolean,
    ): Selection<ID>? {
        return when (mode) {
            SelectionMode.PLAIN ->
                if (anyAdditive) toggle(id, order) else if (selected.isEmpty()) null else Selection()
            SelectionMode.TOGGLE -> toggle(id, order)
            SelectionMode.EXTEND -> extend(id, order)
        }
    }

    /** Toggle one row's membership and move the range anchor to it. An id outside [order]
     * leaves the selection untouched. */
    private fun toggle(id: ID, order: List<ID>): Selection<ID> {
        // Returns this rather than null, so the caller still gets a result and the range state is
        // kept.
        if (id !in order) return this
        val next = if (id in selected) selected - id else selected + id
        // This constructor resets base and produced to the new set, so the next shift-click builds
        // on the toggled selection.
        return Selection(next, id)
    }

    /** Select the inclusive range between the anchor and [id]. A missing anchor adds the row and
     * anchors there. Repeated extensions replace the previous range instead of compounding it.
     * An id outside [order] leaves the selection untouched. */
    private fun extend(id: ID, order: List<ID>): Selection<ID> {
        val i = order.indexOf(id)
        if (i < 0) return this
        // An anchor no longer in the order is handled like no anchor at all.
        val anchorIndex = anchor?.let(order::indexOf) ?: -1
        if (anchorIndex < 0) {
            val next = selected + id
            return Selection(next, id)
        }
        // Unchanged since the last extension: build on what that extension started from.
        val from = if (selected == produced) base else selected
        // subList's end is exclusive, hence +1; min/max lets the target lie before the anchor.
        val next = from + order.subList(min(anchorIndex, i), max(anchorIndex, i) + 1)
        // The anchor is kept, so successive shift-clicks pivot around the same origin.
        return Selection(next, anchor, from, next)
    }
}

/*
 * Click action that adds or removes one name in a shared set of selected names.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState

internal class ToggleSetItem(
    private val wasSelected: Boolean,
    private val name: String,
    private val selection: MutableState<Set<String>>,
) : () -> Unit {
    fun toggle() {
        // The direction comes from wasSelected, fixed at construction, and a new set is assigned
        // rather than mutated.
        selection.value = selection.value.let { selected -> if (wasSelected) (selected - name) else (selected + name) }
    }

    override fun invoke() =
        toggle()
}

/*
 * Click action that stores its journal file in the shared selection state, replacing any file
 * selected before.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import app.renlevo.desktop.librarydoctor.TagWriteJournalFile

internal class SelectItemAction(
    private val file: TagWriteJournalFile,
    private val state: MutableState<TagWriteJournalFile?>,
) : () -> Unit {
    fun select() {
        state.value = file
    }

    override fun invoke() =
        select()
}

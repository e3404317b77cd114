/*
 * Forwards a request to close the quick-play editor to AppController.
 */
package app.renlevo.desktop

class CloseQuickPlayEditorRef(private val receiver: AppController) {
    fun closeEditor() {
        receiver.closeQuickPlayEditor()
    }
}

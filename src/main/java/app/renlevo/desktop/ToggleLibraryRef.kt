/*
 * Adapts AppController.toggleLibrary into a (String) -> Unit callback and forwards the given
 * string unchanged.
 */
package app.renlevo.desktop

internal class ToggleLibraryRef(private val receiver: AppController) : (String) -> Unit {
    fun toggleLibrary2(s: String) {
        receiver.toggleLibrary(s)
    }

    override fun invoke(p1: String) {
        toggleLibrary2(p1)
    }

}

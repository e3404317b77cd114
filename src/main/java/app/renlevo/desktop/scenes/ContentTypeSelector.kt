/*
 * Maps every item, null included, to the same null content type.
 */
package app.renlevo.desktop.scenes

internal object ContentTypeSelector : (Any?) -> Any? {
    override fun invoke(p: Any?): Nothing? = null
}

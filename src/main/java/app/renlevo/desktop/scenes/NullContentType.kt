/*
 * Supplies a content type of null for any item, whatever argument it receives.
 */
package app.renlevo.desktop.scenes

internal object NullContentType {
    internal fun contentType(item: Any?): Nothing? {
        return null
    }
}

/*
 * Records what the source returns when the object is built, and later reports whether a fresh read
 * still equals it.
 */
package app.renlevo.android.model

class ChangeDetector(private val source: () -> String = AccountObserver.defaultSource()) {
    private val initial = source()

    fun isUnchanged(): Boolean = source() == initial
}

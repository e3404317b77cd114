/*
 * Decides a flag: a block always wins, otherwise either source enables it.
 */
package app.renlevo.desktop.data

object FlagPolicy {
    fun isEnabled(blocked: Boolean, primary: Boolean, fallback: Boolean): Boolean =
        !blocked && (primary || fallback)
}

package app.renlevo.desktop.scenes

/**
 * Ignores its argument and always returns null, the only value Nothing? allows.
 */
object NullFunction : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}

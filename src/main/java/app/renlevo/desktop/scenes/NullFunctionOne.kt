package app.renlevo.desktop.scenes

/**
 * Function that ignores its argument and always returns null.
 */
object NullFunctionOne : (Any?) -> Nothing? {
    /**
     * Returns null for every argument, including null.
     */
    override fun invoke(item: Any?): Nothing? = null
}

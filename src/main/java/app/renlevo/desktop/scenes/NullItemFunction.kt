package app.renlevo.desktop.scenes

// Yields no value for any item.
object NullItemFunction : (Any?) -> Nothing? {
    /**
     * With a Nothing? return type, null is the only possible result.
     */
    override fun invoke(item: Any?): Nothing? = null
}

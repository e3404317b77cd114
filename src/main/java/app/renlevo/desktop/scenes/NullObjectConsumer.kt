package app.renlevo.desktop.scenes

// Yields no content type for any item.
object NullObjectConsumer : (Any?) -> Nothing? {
    /**
     * Ignores its argument; the Nothing? return type permits only null.
     */
    override fun invoke(o: Any?): Nothing? = null
}

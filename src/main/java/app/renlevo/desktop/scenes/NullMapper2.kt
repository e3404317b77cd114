package app.renlevo.desktop.scenes

/** Maps every item to null. */
object NullMapper2 : (Any?) -> Nothing? {
    /**
     * Returns null for any input, including null, without reading it.
     */
    override fun invoke(item: Any?): Nothing? = null
}

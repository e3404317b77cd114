package app.renlevo.desktop.scenes

/** Content type lookup that gives every item the same (null) type. */
object NullFunction : (Any?) -> Any? {
    /**
     * A null result for every item puts all items in one content type.
     */
    override fun invoke(value: Any?): Any? = null
}

package app.renlevo.desktop.scenes

// Content type lookup that always yields no content type.
object NullResultFunction : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument: every item, including null, maps to null.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }

}

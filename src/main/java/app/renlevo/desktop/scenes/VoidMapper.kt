package app.renlevo.desktop.scenes

// Maps every item to null.
object VoidMapper : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument; every item yields null, whatever its type.
     */
    override fun invoke(idx: Any?): Nothing? {
        return null
    }
}

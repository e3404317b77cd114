package app.renlevo.desktop.scenes

// Maps every item to null.
object VoidMapper2 : Function1<Any?, Nothing?> {
    /**
     * Returns null for every input, never reading the argument.
     */
    override fun invoke(idx: Any?): Nothing? {
        return null
    }
}

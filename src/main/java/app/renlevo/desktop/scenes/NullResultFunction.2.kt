package app.renlevo.desktop.scenes

/** Mapping function that always returns `null`. */
object NullResultFunction : (Any?) -> Nothing? {
    /**
     * The Nothing? return type admits only null, so every input maps to null.
     */
    override fun invoke(value: Any?): Nothing? = null
}

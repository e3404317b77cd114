package app.renlevo.desktop.scenes

/** Maps any string to null. */
private object NullStringMapper : (String) -> Nothing? {
    /**
     * The return type Nothing? admits only null, whatever the input.
     */
    override fun invoke(value: String): Nothing? = null
}

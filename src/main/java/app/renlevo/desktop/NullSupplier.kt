package app.renlevo.desktop

// A function whose only answer is null.
internal object NullSupplier : () -> Nothing? {
    /**
     * Nothing? lets it stand wherever a nullable supplier is expected.
     */
    override fun invoke(): Nothing? = null
}

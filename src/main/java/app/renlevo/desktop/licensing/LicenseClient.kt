package app.renlevo.desktop.licensing

/**
 * Transport for Lemon Squeezy license calls on a key and instance.
 */
interface LicenseClient {
    /**
     * Activate, validate and deactivate share one result type, so callers handle every outcome the
     * same way.
     */
    fun activate(
        licenseKey: String,
        instanceId: String,
    ): LemonSqueezyLicenses.ActivationResult

    fun validate(
        licenseKey: String,
        instanceId: String?,
    ): LemonSqueezyLicenses.ActivationResult

    fun deactivate(
        licenseKey: String,
        instanceId: String,
    ): LemonSqueezyLicenses.ActivationResult
}

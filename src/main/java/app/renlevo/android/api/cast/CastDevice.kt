package app.renlevo.android.api.cast

import java.net.URI

/**
 * A UPnP AV renderer we can cast to.
 */
data class CastDevice(
    val udn: String,
    val name: String,
    val descriptionUrl: String,
    val transportControlUrl: String,
    val renderingControlUrl: String?,
    val connectionManagerUrl: String?,
    val supportsNextUri: Boolean,
    val manufacturer: String?,
    val modelName: String?,
) {
    /**
     * Empty string when the URL fails to parse or has no host.
     */
    val descriptionHost: String get() = runCatching { URI(descriptionUrl).host }.getOrNull().orEmpty()

    /** Maker and model, as the picker's second line shows them. */
    val description: String get() = listOfNotNull(manufacturer, modelName).joinToString(" ")
}

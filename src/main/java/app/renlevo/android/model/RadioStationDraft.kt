/*
 * Holds raw form text for a radio station, with trimmed views and a check requiring a non-blank
 * name plus an http or https stream URL that has a host.
 */
package app.renlevo.android.model

import java.net.URI
import java.util.Locale

data class RadioStationDraft(
    val name: String = "",
    val streamUrl: String = "",
    val homepageUrl: String = ""
) {
    val trimmedName: String
        get() = name.trim()

    val trimmedStreamUrl: String
        get() = streamUrl.trim()

    /**
     * Blank or whitespace-only homepage input becomes null.
     */
    val homepageUrlOrNull: String?
        get() = homepageUrl.trim().takeIf { it.isNotEmpty() }

    fun isValid(): Boolean =
        trimmedName.isNotEmpty() && isValidStreamUrl(trimmedStreamUrl)

    companion object {
        fun fromStation(station: RadioStation): RadioStationDraft = RadioStationDraft(
            name = station.name,
            streamUrl = station.streamUrl,
            homepageUrl = station.homePageUrl.orEmpty()
        )

        fun isValidStreamUrl(urlString: String): Boolean {
            if (urlString.isEmpty()) return false
            val parsed = try {
                URI(urlString)
            } catch (e: Exception) {
                return false
            }
            // Lowercased with Locale.ROOT so "HTTPS" matches; a relative URI has no scheme and
            // fails here.
            val scheme = parsed.scheme?.lowercase(Locale.ROOT) ?: return false
            return (scheme == "http" || scheme == "https") && !parsed.host.isNullOrEmpty()
        }
    }
}

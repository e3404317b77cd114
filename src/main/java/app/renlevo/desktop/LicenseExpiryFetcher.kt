/*
 * Builds a new license client on each call and returns its server date, which may be null.
 */
package app.renlevo.desktop

import app.renlevo.desktop.licensing.LemonSqueezyLicenses
import java.time.LocalDate

private class LicenseExpiryFetcher {
    fun fetchExpiryDate(): LocalDate? = LemonSqueezyLicenses().fetchServerDate()
}

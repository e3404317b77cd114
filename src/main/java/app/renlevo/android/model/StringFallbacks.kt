/*
 * Picks the first argument that is neither null nor blank, else null; the three-argument form
 * delegates its tail to the two-argument one.
 */
package app.renlevo.android.model

object StringFallbacks {
    fun firstNonBlank(primary: String?, secondary: String?, tertiary: String?): String? {
        return if (!primary.isNullOrBlank()) {
            primary
        } else {
            firstNonBlank(secondary, tertiary)
        }
    }

    fun firstNonBlank(primary: String?, secondary: String?): String? =
        primary?.takeIf { it.isNotBlank() } ?: secondary?.takeIf { it.isNotBlank() }
}

/*
 * Plain data for one app listing: its text, icon resource, platforms, price and call-to-action
 * link.
 */
package app.renlevo.desktop.scenes

/**
 * As a data class, equality and copy cover all nine fields.
 */
data class DesktopDeveloperApp(
    val name: String,
    val tagline: String,
    val iconResource: String,
    val paragraphs: List<String>,
    val highlights: List<String>,
    val platforms: String,
    val price: String,
    val ctaTitle: String,
    val url: String,
)

/** The name [ProductCatalog] builds its listings under. */
typealias DeveloperApp = DesktopDeveloperApp

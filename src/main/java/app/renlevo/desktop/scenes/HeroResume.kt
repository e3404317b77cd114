package app.renlevo.desktop.scenes

/** Resume CTA descriptor. */
public data class HeroResume(
    val title: String,
    val subtitle: String?,
    val coverArtId: String?,
    val openLabel: String = "Open",
)

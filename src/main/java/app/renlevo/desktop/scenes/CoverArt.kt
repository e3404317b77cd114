package app.renlevo.desktop.scenes

/**
 * Cover art reference: [coverArtId] is the id the caller passed and
 * [urlFor] resolves it to a URL for a given pixel size on demand.
 */
public class CoverArt(
    public val coverArtId: String,
    public val urlFor: (id: String, sizePx: Int) -> String?,
)

/*
 * Holds fixed lookup sets of file extensions and MIME type strings, plus a default Bitrate; the
 * object has no mutable state.
 */
package app.renlevo.android.model

object AudioFormats {

     /**
      * Entries are lowercase and set lookup is case-sensitive, so an extension like "APE" only
      * matches after lowercasing.
      */
     val losslessExtensions = setOf(
        "ape", "wv", "wvp", "wma", "mpc", "shn", "tak", "tta",
    )

     private val mp4Extensions = setOf("m4a", "m4b", "mp4")

    private val losslessMimeTypes = setOf(
        "audio/x-monkeys-audio",
        "audio/x-ape",
        "audio/ape",
        "audio/x-wavpack",
        "audio/wavpack",
        "audio/x-ms-wma",
        "audio/x-musepack",
        "audio/musepack",
        "audio/x-shn",
        "audio/tak",
        "audio/x-tak",
        "audio/x-tta",
        "audio/tta",
    )
    val defaultQuality: Bitrate = Bitrate.AAC_256
}

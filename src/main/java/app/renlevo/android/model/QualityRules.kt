package app.renlevo.android.model

object QualityRules {
    /** Suffixes of lossy formats (lowercase, no dot). */
    val lossySuffixes = setOf("mp3", "mp2", "aac", "ogg", "oga", "opus", "mpc")
}

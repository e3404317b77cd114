package app.renlevo.android.model.connect

// État de lecture Connect et sa valeur sur le fil ; `fromWire` rend `null` pour une valeur inconnue.
enum class PlaybackState(val wire: String) {
    PLAYING("playing"),
    PAUSED("paused"),
    IDLE("idle"),
    ;

    companion object {
        /**
         * The match is case-sensitive, and a null value yields null.
         */
        fun fromWire(value: String?): PlaybackState? = entries.find { it.wire == value }
    }
}

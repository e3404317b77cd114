package app.renlevo.android.model

/** The quality tier of a track's audio, from the best down; [AudioClassifier] picks it. */
enum class LossyQuality {
    HI_RES,
    LOSSLESS,
    HIGH,
    STANDARD,
    ;

    val isLossless: Boolean get() = this == HI_RES || this == LOSSLESS

    val isHighQuality: Boolean get() = this != STANDARD
}

/*
 * Each variant pairs a value with its fixed D-Bus type signature, and Dict maps string keys to
 * nested variants in the standard a{sv} vardict shape.
 */
package app.renlevo.desktop.system

/** Minimal D-Bus variant used by the MPRIS signal encoder. */
sealed interface MprisValue {
    /**
     * The D-Bus type code for this variant, fixed per class and never derived from the held data.
     */
    val signature: String

    data class Text(val value: String) : MprisValue {
        override val signature: String get() = "s"
    }

    data class Bool(val value: Boolean) : MprisValue {
        override val signature: String get() = "b"
    }

    data class Float64(val value: Double) : MprisValue {
        override val signature: String get() = "d"
    }

    data class Int64(val value: Long) : MprisValue {
        override val signature: String get() = "x"
    }

    data class Path(val value: String) : MprisValue {
        override val signature: String get() = "o"
    }

    data class TextList(val value: List<String>) : MprisValue {
        override val signature: String get() = "as"
    }

    data class Dict(val value: Map<String, MprisValue>) : MprisValue {
        override val signature: String get() = "a{sv}"
    }
}

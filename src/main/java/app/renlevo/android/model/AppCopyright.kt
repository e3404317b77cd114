package app.renlevo.android.model

object AppCopyright {

    /** Returns the app's copyright notice. */
    fun copyrightNotice(): String =
        "\u00a9 2026 Alex Sample \u00b7 All rights reserved"
}

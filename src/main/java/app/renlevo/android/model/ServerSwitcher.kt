package app.renlevo.android.model

/** Switching the paired server's account; the same object as [ServerAccountSwitcher]. */
typealias ServerSwitcher = ServerAccountSwitcher

package app.renlevo.android.api

import java.io.IOException

/** Thrown when Offline Mode blocks a request. */
class OfflineModeException : IOException("Offline Mode is on, so nothing was requested.")

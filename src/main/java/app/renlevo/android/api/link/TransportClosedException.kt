package app.renlevo.android.api.link

import java.io.IOException

/**
 * The connect transport closed.
 */
internal class TransportClosedException : IOException("connect transport closed")

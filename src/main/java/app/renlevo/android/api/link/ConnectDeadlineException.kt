/*
 * An IOException whose message marks a missed connect deadline.
 */
package app.renlevo.android.api.link

import java.io.IOException

class ConnectDeadlineException : IOException("connect deadline")

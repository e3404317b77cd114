/*
 * Makes a new id on every call: a fixed prefix plus a random UUID.
 */
package app.renlevo.android.model

import java.util.UUID

object LocalIdFactory {
    fun newLocalId(): String = "renlevo-local:${UUID.randomUUID()}"
}

package app.renlevo.desktop

import app.renlevo.android.model.IdGenerator

/**
 * Everything the connect form holds, gathered in one place.
 *
 * Headers are kept as ordered rows rather than a map, so a row can be empty or share a name with
 * another while it is being edited. [toHeaderMap] turns them into a map.
 */
data class PairingFormState(
    val serverUrl: String = "",
    val localUrl: String = "",
    val username: String = "",
    val password: String = "",
    val usesApiKey: Boolean = false,
    val apiKey: String = "",
    val serverAdvertisesApiKeys: Boolean = false,
    val customHeaders: List<HeaderRow> = emptyList(),
    val clientCertificatePath: String? = null,
    val clientCertificatePassword: String = "",
    /** Why the client certificate could not be loaded, if it could not. */
    val clientCertificateError: String? = null,
    /** Base64 of the chosen client certificate bundle. */
    val heldCertificateBase64: String? = null,
) {
    /**
     * One editable header row. [id] is assigned once when the row is created and identifies it.
     */
    data class HeaderRow(
        val key: String = "",
        val value: String = "",
        val id: Long = IdGenerator.nextId(),
    )

    /** Rows with blank keys are dropped; the remaining keys are trimmed. */
    fun toHeaderMap(): Map<String, String> =
        customHeaders
            .filter { it.key.isNotBlank() }
            .associate { it.key.trim() to it.value }
}

/*
 * Builds a flat string map that pairs the given id, kind and name with version "1".
 */
package app.renlevo.android.model.connect

object PayloadBuilder {
    /** Build a versioned payload map. */
    fun buildPayload(id: String, kind: String, name: String): Map<String, String> {
        return mapOf(
            "v" to "1",
            "id" to id,
            "kind" to kind,
            "name" to name,
        )
    }
}

/*
 * Declares a suspending lookup that turns a name and a result into a label, or null.
 */
package app.renlevo.android.api.enrich

interface LabelResolver {
    suspend fun resolveLabel(name: String, result: String): String?
}

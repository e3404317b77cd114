/*
 * Talks to a license server over HTTP and turns its JSON replies into one of three
 * `ActivationResult` cases. `activate`, `validate` and `deactivate` each fill a form and hand it
 * to `postForm`, which posts it, decodes the reply leniently and picks Refused, Unreachable or
 * Valid. The base URL comes from a system property, then an environment variable, then the
 * built-in default. `fetchServerDate` is separate: it reads the `Date` header from a HEAD request
 * to the host root.
 */
package app.renlevo.desktop.licensing

import app.renlevo.android.api.TrustManagerLoader
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * [LicenseClient] backed by Lemon Squeezy's **License API**: activate, validate and
 * deactivate calls are posted as forms to endpoints under [baseUrl].
 */
class LemonSqueezyLicenses(
    private val http: OkHttpClient = ClientFactory.createClient(),
    private val baseUrl: String = System.getProperty("renlevo.licenseServer") ?: System.getenv("RENLEVO_LICENSE_SERVER")
        ?: "https://api.lemonsqueezy.com/v1/licenses"
) : LicenseClient {

    /**
     * `createClient` passes a fresh builder through `TrustManagerLoader.applyTlsConfig` and sets
     * the timeouts on whatever builder that call returns.
     */
    companion object ClientFactory {
        /** Builds the default HTTP client with 8-second connect and read timeouts. */
        fun createClient(): OkHttpClient {
            val builder = OkHttpClient.Builder()
            val applied = TrustManagerLoader.applyTlsConfig(builder)
            return applied
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .build()
        }

        /** The client shared by licensing and update calls, built on first use. */
        private val shared: OkHttpClient by lazy { createClient() }

        /**
         * Returns the one lazily built instance on every call, whereas `createClient` builds a new
         * client each time it is called.
         */
        fun client(): OkHttpClient = shared
    }

    @Serializable
    data class Meta(
        @SerialName("store_id") val storeId: Long? = null,
        @SerialName("product_id") val productId: Long? = null
    ) {
        /**
         * This is true only when an id is present and differs from its fixed value, so a missing
         * id counts as a match. For example, a null storeId with productId 1430396 gives false.
         */
        fun belongsToSomeoneElse() =
            (storeId != null && storeId != 439745L) ||
                (productId != null && productId != 1430396L)
    }

    /**
     * Every field is nullable with a default, so a partial reply still decodes. The snake_case
     * property names match the JSON keys directly.
     */
    @Serializable
    private data class Payload(
        val activated: Boolean? = null,
        val deactivated: Boolean? = null,
        val valid: Boolean? = null,
        val error: String? = null,
        val license_key: KeyInfo? = null,
        val instance: Instance? = null,
        val meta: Meta? = null
    )

    @Serializable
    private data class KeyInfo(val status: String? = null, val activation_limit: Int? = null, val activation_usage: Int? = null)

    @Serializable
    private data class Instance(val id: String? = null, val name: String? = null)

    /**
     * Server date (UTC) taken from the HTTP `Date` header of a HEAD request to the
     * API host. `null` when the request fails or the header is missing.
     */
    fun fetchServerDate(): LocalDate? {
        val probeUrl = baseUrl.substringBefore("/v1/") + "/"
        return runCatching {
            val request = Request.Builder().url(probeUrl).head().build()
            http.newCall(request).execute().use { response ->
                val date = response.header("Date") ?: return@runCatching null
                ZonedDateTime
                    .parse(date, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .withZoneSameInstant(ZoneOffset.UTC)
                    .toLocalDate()
            }
        }.getOrNull()
    }

    override fun activate(licenseKey: String, instanceName: String): ActivationResult {
        return postForm("$baseUrl/activate") {
            add("license_key", licenseKey); add("instance_name", instanceName)
        }
    }

    override fun validate(licenseKey: String, instanceId: String?): ActivationResult {
        return postForm("$baseUrl/validate") {
            // When instanceId is null, the instance_id field is left out of the form entirely.
            add("license_key", licenseKey); instanceId?.let { add("instance_id", it) }
        }
    }

    /**
     * Refused carries a reason taken from the server or a fixed message. Unreachable carries a
     * transport or parse failure. Valid carries an instance id and remaining activations, either
     * of which may be null.
     */
    sealed interface ActivationResult {
        data class Refused(val reason: String) : ActivationResult
        data class Unreachable(val cause: String) : ActivationResult
        data class Valid(val instanceId: String?, val activationsLeft: Int?) : ActivationResult
    }

    override fun deactivate(licenseKey: String, instanceId: String): ActivationResult {
        return postForm("$baseUrl/deactivate") {
            add("license_key", licenseKey); add("instance_id", instanceId)
        }
    }

    private fun postForm(url: String, fields: FormBody.Builder.() -> Unit): ActivationResult {
        val body = FormBody.Builder().apply(fields).build()
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .post(body)
            .build()
        return try {
            http.newCall(request).execute().use { response ->
                // Parse the body regardless of the HTTP status; only an unparseable
                // body is reported as unreachable.
                val text = response.body?.string().orEmpty()
                // The early return leaves `postForm` from inside `use`, which still closes the
                // response.
                val payload = runCatching { json.decodeFromString<Payload>(text) }.getOrNull()
                    ?: return ActivationResult.Unreachable("HTTP ${response.code}")
                // The checks run in a fixed order: an explicit error, then a foreign key, then
                // negative flags, and finally the need for at least one true flag. For example,
                // {"activated":false,"valid":true} passes every check and ends as Valid.
                when {
                    payload.error != null -> ActivationResult.Refused(payload.error)
                    // Key belongs to a different Lemon Squeezy store/product.
                    payload.meta?.belongsToSomeoneElse() == true ->
                        ActivationResult.Refused("That key belongs to a different product.")
                    payload.activated == false && payload.valid != true ->
                        ActivationResult.Refused(payload.license_key?.status ?: "This key was not accepted.")
                    payload.valid == false ->
                        ActivationResult.Refused(payload.license_key?.status ?: "This key is no longer valid.")
                    // A key is only accepted when the server explicitly confirms the operation.
                    payload.activated != true && payload.valid != true && payload.deactivated != true ->
                        ActivationResult.Refused(payload.license_key?.status ?: "This key was not accepted.")
                    else -> {
                        val key = payload.license_key
                        // With activation_limit 5 and activation_usage 2, remaining is 3. If any
                        // of the three values is missing, remaining is null.
                        val remaining = if (key != null && key.activation_usage != null && key.activation_limit != null)
                            key.activation_limit - key.activation_usage else null
                        ActivationResult.Valid(payload.instance?.id, remaining)
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception, including a failed body read, becomes Unreachable. Its text is the
            // exception message, or the class name when the message is null.
            ActivationResult.Unreachable(e.message ?: e::class.simpleName.orEmpty())
        }
    }

    /**
     * `ignoreUnknownKeys` lets replies with fields that `Payload` does not declare still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
}

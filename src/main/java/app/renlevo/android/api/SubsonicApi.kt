package app.renlevo.android.api

import app.renlevo.android.api.dto.AlbumList2Payload
import app.renlevo.android.api.dto.AlbumPayload
import app.renlevo.android.api.dto.ArtistDetailPayload
import app.renlevo.android.api.dto.ArtistInfo2Payload
import app.renlevo.android.api.dto.ArtistsPayload
import app.renlevo.android.api.dto.GenresPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Decodes Subsonic JSON response bodies. Each body is unwrapped from its
 * "subsonic-response" envelope and decoded into the matching payload type;
 * malformed input is reported as [ApiError.MalformedResponse].
 */
class SubsonicApi(private val json: Json) {

    /**
     * Runs on Dispatchers.Default because parsing and decoding are CPU work, so a caller on the
     * main thread is not blocked. Any failure in either step comes out as
     * ApiError.MalformedResponse, with the parser's exception as the cause when there is one.
     */
    suspend fun parseAlbumList2(body: String): AlbumList2Payload = withContext(Dispatchers.Default) {
        val response: JsonObject = try {
            // If the "subsonic-response" key is missing, the lookup yields null and the error is
            // thrown without a cause. A body or envelope that is not a JSON object makes
            // .jsonObject throw IllegalArgumentException instead.
            json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiError.MalformedResponse()
        } catch (e: SerializationException) {
            // SerializationException extends IllegalArgumentException, so this catch has to come
            // before the broader one or it could never be reached.
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
        // The payload is decoded from the envelope's contents, so its fields map to keys inside
        // "subsonic-response", not to the top level of the body.
        try {
            json.decodeFromJsonElement<AlbumList2Payload>(response)
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
    }

    /**
     * Uses the same envelope handling and error mapping as parseAlbumList2, decoding into
     * AlbumPayload.
     */
    suspend fun parseAlbum(body: String): AlbumPayload = withContext(Dispatchers.Default) {
        val response: JsonObject = try {
            json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiError.MalformedResponse()
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
        try {
            json.decodeFromJsonElement<AlbumPayload>(response)
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
    }

    suspend fun parseArtistDetail(body: String): ArtistDetailPayload = withContext(Dispatchers.Default) {
        val response: JsonObject = try {
            json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiError.MalformedResponse()
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
        try {
            json.decodeFromJsonElement<ArtistDetailPayload>(response)
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
    }

    suspend fun parseArtists(body: String): ArtistsPayload = withContext(Dispatchers.Default) {
        val response: JsonObject = try {
            json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiError.MalformedResponse()
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
        try {
            json.decodeFromJsonElement<ArtistsPayload>(response)
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
    }

    suspend fun parseArtistInfo2(body: String): ArtistInfo2Payload = withContext(Dispatchers.Default) {
        val response: JsonObject = try {
            json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiError.MalformedResponse()
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
        try {
            json.decodeFromJsonElement<ArtistInfo2Payload>(response)
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
    }

    /**
     * Decodes the same ArtistsPayload type as parseArtists, with identical envelope handling and
     * error mapping.
     */
    suspend fun parseArtistsResponse(body: String): ArtistsPayload = withContext(Dispatchers.Default) {
        val response: JsonObject = try {
            json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiError.MalformedResponse()
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
        try {
            json.decodeFromJsonElement<ArtistsPayload>(response)
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
    }

    suspend fun parseGenres(body: String): GenresPayload = withContext(Dispatchers.Default) {
        val response: JsonObject = try {
            json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiError.MalformedResponse()
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
        try {
            json.decodeFromJsonElement<GenresPayload>(response)
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
    }
}

/*
 * Queries a ListenBrainz service for similar artists, playlists made for a user, listen counts,
 * top stats and loved recordings, reads recording popularity, and posts recording feedback,
 * mapping each JSON reply into the app's own models. Each public method builds an OkHttp request
 * against the root given by the current instance, passes it to executeRequest, and decodes the
 * body it returns with the shared lenient Json. The token and instance providers are read again on
 * every call, so a changed token or instance takes effect on the next request without a new
 * client. Error handling varies by method: some turn any failure into an empty list or null, while
 * others let the exception reach the caller.
 */
package app.renlevo.android.api.enrich

import app.renlevo.android.api.dto.SimilarArtistDto
import app.renlevo.android.model.ListenBrainzInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

// ListenBrainz API client. The base URL is resolved per call from the configured
// ListenBrainzInstance; optional auth uses a Token header from the token provider.
// Requests are cancellation-aware.
class ListenBrainzClient(
    private val okHttpClient: OkHttpClient,
    private val tokenProvider: () -> String?,
    private val instanceProvider: () -> ListenBrainzInstance
) {
    /**
     * With ignoreUnknownKeys set, the response DTOs need to declare only the fields they read, and
     * extra keys in a reply do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * This is called while each request is built, not cached, so switching instances changes the
     * host of the very next request.
     */
    private fun baseUrl(): String = instanceProvider().apiRoot

    // No auth. Returns mapped recommendations (artist name populated, no track name).
    suspend fun getSimilarArtists(artistMbid: String, count: Int): List<ListenBrainzRecommendation> = withContext(Dispatchers.IO) {
        // When the instance has no labs root, the method returns an empty list without making any
        // request.
        val labsUrl = instanceProvider().labsRoot ?: return@withContext emptyList()
        val algorithm = "session_based_days_7500_session_300_contribution_5_threshold_10_limit_100_filter_True_skip_30"
        val url = "$labsUrl/similar-artists/json".toHttpUrl().newBuilder()
            .addQueryParameter("artist_mbids", artistMbid)
            .addQueryParameter("algorithm", algorithm)
            .build()
        val request = Request.Builder().url(url).build()
        // A failed request or decode becomes an empty list before trimming. take(count) runs
        // before the blank-name filter, so the result can be shorter than count: with count 5 and
        // two nameless entries among the first five, three remain.
        runCatching {
            val body = executeRequest(request)
            json.decodeFromString(ListSerializer(SimilarArtistDto.serializer()), body)
        }.getOrElse { emptyList() }
            .take(count)
            .map {
                ListenBrainzRecommendation(
                    artistName = it.name ?: ""
                )
            }
            .filter { it.artistName.isNotBlank() }
    }

    // Sends the token when one is set; empty on any failure.
    suspend fun getCreatedPlaylists(user: String, count: Int = 10): List<ListenBrainzMix> = withContext(Dispatchers.IO) {
        // The token header is added for any non-null token, even a blank one;
        // getFeedbackRecordings skips blank tokens.
        val url = "${baseUrl()}/1/user/$user/playlists/createdfor".toHttpUrl().newBuilder()
            .addQueryParameter("count", count.toString())
            .build()
        val request = Request.Builder().url(url)
            .apply { tokenProvider()?.let { header("Authorization", "Token $it") } }
            .build()
        runCatching {
            val body = executeRequest(request)
            val root = json.decodeFromString(PlaylistsResponse.serializer(), body)
            // Entries with no inner playlist are dropped. The id is the last path segment of the
            // identifier, so ".../playlist/abc" gives "abc". Entries with a blank id or title are
            // skipped.
            root.playlists.orEmpty()
                .mapNotNull { it.playlist }
                .mapNotNull { p ->
                    val id = p.identifier?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
                    val title = p.title?.takeIf { it.isNotBlank() }
                    if (id != null && title != null) ListenBrainzMix(id, title) else null
                }
        }.getOrElse { emptyList() }
    }

    // Sends the token when one is set; empty on any failure.
    suspend fun getPlaylistTracks(playlistId: String): List<ListenBrainzRecommendation> = withContext(Dispatchers.IO) {
        // playlistId is used as a bare path segment, in the same form getCreatedPlaylists returns.
        val url = "${baseUrl()}/1/playlist/$playlistId"
        val request = Request.Builder().url(url)
            .apply { tokenProvider()?.let { header("Authorization", "Token $it") } }
            .build()
        runCatching {
            val body = executeRequest(request)
            val root = json.decodeFromString(PlaylistResponse.serializer(), body)
            // A missing playlist or track list gives an empty result. Tracks with a blank title
            // are dropped, but tracks with a missing artist are kept with the artist set to "".
            root.playlist?.track.orEmpty()
                .map {
                    ListenBrainzRecommendation(
                        artistName = it.creator ?: "",
                        trackName = it.title
                    )
                }
                .filter { !it.trackName.isNullOrBlank() }
        }.getOrElse { emptyList() }
    }

    /**
     * No token is sent. The result is null when the request fails, the body does not decode, or
     * the payload or its count is absent.
     */
    suspend fun getListenCount(user: String): Long? = withContext(Dispatchers.IO) {
        val url = "${baseUrl()}/1/user/$user/listen-count"
        val request = Request.Builder().url(url).build()
        runCatching {
            val body = executeRequest(request)
            val root = json.decodeFromString(ListenCountResponse.serializer(), body)
            root.payload?.count
        }.getOrNull()
    }

    suspend fun getTopArtists(user: String, count: Int): List<Pair<String, Long>> = withContext(Dispatchers.IO) {
        val url = "${baseUrl()}/1/stats/user/$user/artists".toHttpUrl().newBuilder()
            .addQueryParameter("count", count.toString())
            .addQueryParameter("range", "all_time")
            .build()
        val request = Request.Builder().url(url).build()
        runCatching {
            val body = executeRequest(request)
            val root = json.decodeFromString(TopArtistsStatsResponse.serializer(), body)
            // Artists with a blank name are dropped, and a missing listen_count becomes 0L. The
            // range is fixed to all_time, unlike getTopRecordings, which takes it as a parameter.
            root.payload?.artists.orEmpty()
                .mapNotNull { a -> a.artist_name?.takeIf { it.isNotBlank() }?.let { it to (a.listen_count ?: 0L) } }
        }.getOrElse { emptyList() }
    }

    /**
     * The range is passed through unchecked, so the server decides whether it is valid. An invalid
     * range ends up as an empty list.
     */
    suspend fun getTopRecordings(user: String, count: Int, range: String): List<ListenBrainzTopRecording> = withContext(Dispatchers.IO) {
        val url = "${baseUrl()}/1/stats/user/$user/recordings".toHttpUrl().newBuilder()
            .addQueryParameter("count", count.toString())
            .addQueryParameter("range", range)
            .build()
        val request = Request.Builder().url(url).build()
        runCatching {
            val body = executeRequest(request)
            val root = json.decodeFromString(TopRecordingsStatsResponse.serializer(), body)
            root.payload?.recordings.orEmpty()
                .mapNotNull { r ->
                    val title = r.track_name?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    // A recording with a title but no artist or count is kept, with "" as the
                    // artist and 0L as the count.
                    ListenBrainzTopRecording(title, r.artist_name ?: "", r.listen_count ?: 0L)
                }
        }.getOrElse { emptyList() }
    }

    // (trackName, artistName) pairs of the recordings the user loves. Public read by username.
    // Empty on any failure.
    suspend fun getLovedTracks(user: String, count: Int = 1000): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        // This matches getLovedTrackPairs except that failures are swallowed into an empty list.
        runCatching { fetchFeedbackPairs(user, count) }.getOrElse { emptyList() }
    }

    // (title, artist) pairs of the recordings the user loves. Errors propagate to the caller.
    suspend fun getLovedTrackPairs(user: String, count: Int = 1000): List<Pair<String, String>> =
        withContext(Dispatchers.IO) { fetchFeedbackPairs(user, count) }

    // All recordings the user marked loved (recording_mbid, title, artist), paginated until a
    // short page or a page with no new items. Errors propagate to the caller.
    suspend fun getFeedbackRecordings(user: String, count: Int = 100): List<EnrichedItem> = withContext(Dispatchers.IO) {
        // all collects every item in fetch order, while seen is used only to tell whether a page
        // added anything it had not already seen.
        val all = mutableListOf<EnrichedItem>()
        val seen = mutableSetOf<EnrichedItem>()
        var offset = 0
        while (true) {
            val url = "${baseUrl()}/1/feedback/user/$user/get-feedback".toHttpUrl().newBuilder()
                .addQueryParameter("score", "1")
                .addQueryParameter("count", count.toString())
                .addQueryParameter("offset", offset.toString())
                .addQueryParameter("metadata", "true")
                .build()
            val request = Request.Builder().url(url)
                .apply { tokenProvider()?.takeIf { it.isNotBlank() }?.let { header("Authorization", "Token $it") } }
                .build()
            val body = executeRequest(request)
            // A missing feedback array counts as an empty page, and its size of 0 ends the loop
            // below.
            val fb = json.decodeFromString(FeedbackResponse.serializer(), body).feedback.orEmpty()

            val before = all.size
            fb.forEach { f ->
                all.add(
                    EnrichedItem(
                        recordingMbid = f.recording_mbid?.takeIf { it.isNotEmpty() },
                        title = f.track_metadata?.track_name,
                        artist = f.track_metadata?.artist_name
                    )
                )
            }
            // Stop on a short page or a page with no new items (duplicate page)
            val newItems = all.subList(before, all.size).count { seen.add(it) }
            // With count 100, a full first page moves the offset to 100, and a second page of 40
            // stops the loop with 140 items. A page whose items all equal earlier ones also stops
            // the loop, even if that page is full.
            if (fb.size < count || newItems == 0) break
            offset += count
        }
        all
    }

    // Submits feedback for a recording. Token required; throws IOException without one.
    suspend fun submitRecordingFeedback(recordingMbid: String, score: Int = 1) {
        // The token is checked before any request is built or the dispatcher is switched, so
        // calling without a token fails at once.
        val token = tokenProvider()?.takeIf { it.isNotBlank() } ?: throw IOException("no ListenBrainz token")
        val payload = json.encodeToString(RecordingFeedbackBody.serializer(), RecordingFeedbackBody(recording_mbid = recordingMbid, score = score))
        val request = Request.Builder()
            .url("${baseUrl()}/1/feedback/recording-feedback")
            .header("Authorization", "Token $token")
            .post(payload.toRequestBody(jsonMediaType))
            .build()
        // The response body is discarded. Only a non-2xx status or a transport error surfaces, as
        // an exception.
        withContext(Dispatchers.IO) { executeRequest(request) }
    }

    // Authenticated popularity read. POST /1/popularity/recording with a JSON body.
    // Mbids the API omits (missing/empty popularity) are simply absent from the result map.
    // Errors propagate to the caller.
    suspend fun fetchRecordingPopularity(recordingMbids: List<String>, token: String): Map<String, ListenBrainzRecordingPopularity> {
        // An empty input returns without touching the network.
        if (recordingMbids.isEmpty()) return emptyMap()
        val payload = json.encodeToString(PopularityRecordingBody.serializer(), PopularityRecordingBody(recording_mbids = recordingMbids))
        val request = Request.Builder()
            .url("${baseUrl()}/1/popularity/recording")
            .header("Authorization", "Token $token")
            .post(payload.toRequestBody(jsonMediaType))
            .build()
        // Only the network call is moved to IO. Decoding and map building run on the caller's
        // dispatcher.
        val body = withContext(Dispatchers.IO) { executeRequest(request) }
        val items = json.decodeFromString(ListSerializer(PopularityRecordingItem.serializer()), body)
        val result = mutableMapOf<String, ListenBrainzRecordingPopularity>()
        for (item in items) {
            // An item missing any of the three fields is skipped. If an mbid appears twice, the
            // later item overwrites the earlier one.
            val mbid = item.recording_mbid ?: continue
            val total = item.total_listen_count ?: continue
            val unique = item.total_user_count ?: continue
            result[mbid] = ListenBrainzRecordingPopularity(totalListenCount = total, totalUserCount = unique)
        }
        return result
    }

    // Validates the stored token; returns the username, or null when there is no token,
    // the token is invalid or the request fails.
    suspend fun validateToken(): String? {
        return withContext(Dispatchers.IO) {
            // Only a null token ends early; a blank token is still sent and left to the server to
            // reject.
            val token = tokenProvider() ?: return@withContext null
            val request = Request.Builder()
                .url("${baseUrl()}/1/validate-token")
                .header("Authorization", "Token $token")
                .build()
            runCatching {
                val body = executeRequest(request)
                val result = json.decodeFromString(ValidateTokenResponse.serializer(), body)
                // valid must be exactly true. A false or missing flag gives null even when a user
                // name is present.
                if (result.valid == true) result.userName else null
            }.getOrNull()
        }
    }

    /**
     * This one media type is shared by both POST bodies, the feedback submission and the
     * popularity query.
     */
    companion object { private val jsonMediaType = "application/json".toMediaType() }

    // (trackName, artistName) pairs of the user's loved recordings; entries without a title are skipped.
    private suspend fun fetchFeedbackPairs(user: String, count: Int): List<Pair<String, String>> {
        val url = "${baseUrl()}/1/feedback/user/$user/get-feedback".toHttpUrl().newBuilder()
            .addQueryParameter("score", "1")
            .addQueryParameter("count", count.toString())
            .addQueryParameter("metadata", "true")
            .build()
        // No Authorization header is sent, so this reads only what the server exposes publicly for
        // that username.
        val request = Request.Builder().url(url).build()
        val body = executeRequest(request)
        val root = json.decodeFromString(FeedbackResponse.serializer(), body)
        // Only a single page is read, with no offset, so at most count entries come back. Entries
        // without metadata or with a blank title are dropped.
        return root.feedback.orEmpty().mapNotNull { f ->
            val meta = f.track_metadata ?: return@mapNotNull null
            val title = meta.track_name?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            title to (meta.artist_name ?: "")
        }
    }

    /**
     * This bridges OkHttp's asynchronous enqueue into a suspend call. It returns the body text for
     * a 2xx response, throws the IOException on a transport or body-read failure, and throws
     * LastFmHttpException carrying the status code for any other response.
     */
    private suspend fun executeRequest(request: Request): String =
        suspendCancellableCoroutine { continuation ->
            val call = okHttpClient.newCall(request)
            // Cancelling the coroutine cancels the OkHttp call. OkHttp then reports a failure, but
            // resuming a continuation that is already cancelled has no effect.
            continuation.invokeOnCancellation { call.cancel() }

            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response on every path, including the early returns, so the
                    // connection is released.
                    response.use {
                        if (!it.isSuccessful) {
                            continuation.resumeWithException(LastFmHttpException(it.code))
                            return
                        }
                        val text = try {
                            // A null body becomes an empty string, which the callers' JSON
                            // decoding then rejects as an error.
                            it.body?.string().orEmpty()
                        } catch (e: IOException) {
                            continuation.resumeWithException(e)
                            return
                        }
                        continuation.resume(text)
                    }
                }
            })
        }
}

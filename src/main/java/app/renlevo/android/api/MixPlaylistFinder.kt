/*
 * Selects and edits playlists that carry mix records, limited to playlists with no owner or owned
 * by the given id. buildMixPlaylists turns non-control records into MixPlaylist entries and ranks
 * them through the schedule helper, while the has and find helpers answer simpler questions over
 * the same filtered list. saveToMixPlaylist finds the first control-command playlist, creating one
 * when absent, merges a key and value into its comment and writes it back, reporting failure as
 * false.
 */
package app.renlevo.android.api

import app.renlevo.android.model.CommentRules
import app.renlevo.android.model.CommentText
import app.renlevo.android.model.MixButtonParser
import app.renlevo.android.model.NoteRecordParser
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.ScheduleHelper
import kotlin.coroutines.cancellation.CancellationException

object MixPlaylistFinder {
    private fun hasBlend(x: MixPlaylist) = x.blend != null

    private fun mixOf(x: MixPlaylist): CommentText = x.mix

    fun buildMixPlaylists(playlists: List<Playlist>, count: Int, excludeUsersAndServerOwner: String?): List<MixPlaylist> {
        // Owner filtering comes first, so the control name and the candidates come only from the
        // caller's own or unowned playlists.
        val candidates = filterOtherOwners(playlists, excludeUsersAndServerOwner)
            .let { list ->
                val controlName = MixButtonParser.controlPlaylistName(list)
                // Drops playlists whose comment has no record, or whose record has type control in
                // any letter case.
                list.mapNotNull { playlist ->
                    val mix = NoteRecordParser.findRecord(playlist.comment)
                        ?.takeUnless { it.type.equals("control", ignoreCase = true) }
                        ?: return@mapNotNull null
                    val spec = MixButtonParser.specOrDefault(playlist.comment, mix)
                    MixPlaylist(
                        playlist = playlist,
                        mix = mix,
                        button = spec,
                        buttonTitle = MixButtonParser.trimPrefix(spec.label, playlist.name, controlName),
                    )
                }
            }
        return ScheduleHelper.sortByPriority(candidates, count, ::hasBlend, ::mixOf)
    }

    /**
     * Unlike filterOtherOwners, this keeps other owners' playlists when their comment has no
     * record, and removes only foreign playlists that carry one. A blank excludeId keeps
     * everything.
     */
    fun filterRemaining(playlists: List<Playlist>, excludeId: String?): List<Playlist> {
        val skipId = excludeId?.trim().orEmpty()
        if (skipId.isEmpty()) return playlists
        return playlists.filter { playlist ->
            val owner = playlist.owner?.trim().orEmpty()
            if (owner.isEmpty() || owner.equals(skipId, ignoreCase = true)) return@filter true
            NoteRecordParser.findRecord(playlist.comment) == null
        }
    }

    /**
     * Keeps unowned playlists and those whose trimmed owner equals the trimmed excludeId, ignoring
     * case. For example, owner " U1 " matches "u1". A null or blank excludeId turns the filter
     * off.
     */
    fun filterOtherOwners(playlists: List<Playlist>, excludeId: String?): List<Playlist> {
        val skipId = excludeId?.trim().orEmpty()
        if (skipId.isEmpty()) return playlists
        return playlists.filter { playlist ->
            val owner = playlist.owner?.trim().orEmpty()
            owner.isEmpty() || owner.equals(skipId, ignoreCase = true)
        }
    }

    fun findFirstMatch(playlists: List<Playlist>, excludeUsersAndServerOwner: String?): Playlist? =
        filterOtherOwners(playlists, excludeUsersAndServerOwner).firstOrNull { CommentRules.isControlCommand(it.comment) }

    fun hasMixPlaylists(playlists: List<Playlist>, excludeUsersAndServerOwner: String?): Boolean =
        hasActiveMix(filterOtherOwners(playlists, excludeUsersAndServerOwner))

    // A playlist counts as a mix when its comment decodes to a record whose type is not "control".
    private fun isActiveMix(playlist: Playlist): Boolean =
        NoteRecordParser.findRecord(playlist.comment)?.type
            ?.let { type -> !type.equals("control", ignoreCase = true) } == true

    private fun hasActiveMix(playlists: List<Playlist>): Boolean =
        playlists.any { isActiveMix(it) }

    /**
     * Writes the given entry into the comment of the mix playlist, creating that playlist first
     * when none exists. Returns whether the final update succeeded.
     */
    suspend fun saveToMixPlaylist(
        api: PlaylistApi,
        playlists: List<Playlist>,
        key: String,
        value: String,
        creatorName: String?,
        owner: String?,
    ): Boolean {
        val owned = filterOtherOwners(playlists, owner)
        val target = findFirstMatch(owned, owner)
            ?: createMixPlaylist(api, owned, creatorName)
            ?: return false
        // A null merge result returns false without any API write.
        val comment = CommentRules.mergeRerollCommand(target.comment, key, value) ?: return false
        // Any update exception other than cancellation becomes false; cancellation is rethrown so
        // that coroutine cancellation still works.
        return runCatching { api.updatePlaylist(target.id, comment = comment) }
            .onFailure { if (it is CancellationException) throw it }
            .isSuccess
    }

    private suspend fun createMixPlaylist(api: PlaylistApi, playlists: List<Playlist>, creatorName: String?): Playlist? {
        val mixNames = playlists.mapNotNull { playlist ->
            playlist.name.takeIf { isActiveMix(playlist) }
        }
        // The new control playlist's name is built from the common prefix of the existing mix
        // playlist names.
        val summary = CommentRules.commonPrefix(mixNames)
        val comment = CommentRules.controlPlaylistDescription(creatorName.orEmpty())
        return runCatching {
            // A null id from createPlaylist makes creation return null, so saving reports false.
            val id = api.createPlaylist(CommentRules.controlPlaylistName(summary)) ?: return null
            api.updatePlaylist(id, comment = comment)
            // The Playlist is built locally from the id, name and comment rather than fetched
            // again, so the merge in saveToMixPlaylist starts from the control description.
            Playlist(id, CommentRules.controlPlaylistName(summary), comment)
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    }
}

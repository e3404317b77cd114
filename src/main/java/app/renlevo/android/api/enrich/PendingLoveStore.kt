/*
 * Exposes a readable and replaceable list of pending ListenBrainz loves.
 */
package app.renlevo.android.api.enrich

interface PendingLoveStore {
    var pendingLoves: List<PendingListenBrainzLove>
}

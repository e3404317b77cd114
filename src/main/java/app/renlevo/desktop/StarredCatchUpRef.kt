package app.renlevo.desktop

import app.renlevo.android.model.Track

/** Suspending reference to the host's starredForCatchUp. */
internal class StarredCatchUpRef(
    private val receiver: AppController,
) : suspend () -> List<Track> {
    /**
     * Nothing is cached here; every invocation calls the host afresh.
     */
    override suspend fun invoke(): List<Track> = receiver.starredForCatchUp()
}

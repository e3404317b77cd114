package app.renlevo.desktop

import app.renlevo.android.model.Track

/** Suspending reference to the host's starredForCatchUp. */
internal class StarredFlowRef(
    private val receiver: AppController,
) : suspend () -> List<Track> {
    /**
     * Same behavior as StarredCatchUpRef; every invocation calls starredForCatchUp afresh.
     */
    override suspend fun invoke(): List<Track> = receiver.starredForCatchUp()
}

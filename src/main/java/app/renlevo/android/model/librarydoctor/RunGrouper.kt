package app.renlevo.android.model.librarydoctor

object RunGrouper {

    /** One run of consecutive positions sharing the same key. */
    data class Run(val start: Int, val count: Int, val key: String)

    /** Groups consecutive equal keys into runs; null keys are skipped.
     *  Runs of length 1 are included. */
    fun groupRuns(albumKeys: List<String?>): List<Run> {
        val result = mutableListOf<Run>()
        var i = 0
        while (i < albumKeys.size) {
            val key = albumKeys[i]
            if (key == null) { i++; continue }
            var j = i + 1
            // The null check above ensures a null never equals key, so it ends a run; e.g.
            // ["a","a",null,"a"] gives runs (0,2,"a") and (3,1,"a").
            while (j < albumKeys.size && albumKeys[j] == key) j++
            result.add(Run(start = i, count = j - i, key = key))
            // Resuming at j visits each position once, so runs never overlap.
            i = j
        }
        return result
    }

    /** Prefixed description of a cover source. */
    fun describe(source: CoverSource): String = when (source) {
        is CoverSource.EmbeddedIn -> "embedded:${source.trackId}"
        is CoverSource.FolderImage -> "folder:${source.relativePath}"
        is CoverSource.Online -> "online:${source.cover.sourceUrl}"
    }
}

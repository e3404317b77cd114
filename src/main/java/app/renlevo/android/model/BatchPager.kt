package app.renlevo.android.model

/** The deduplicating offset pager; the same class as [DedupingPager]. */
typealias BatchPager = DedupingPager

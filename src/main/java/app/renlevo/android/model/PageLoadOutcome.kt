package app.renlevo.android.model

/**
 * What to do after a page-load step — pure loop-termination logic, no behavior of its own.
 */
enum class PageLoadOutcome {
    /** Keep paging forward with the next offset. */
    NEXT,

    /** Short page / nothing new — no more data exists. */
    END_OF_LIST,

    /** Server ignores offsets and keeps returning the same data. */
    SERVER_IGNORES_OFFSET,

    /** The page cap was hit. */
    HIT_PAGE_CAP,
}

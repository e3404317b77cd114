package app.renlevo.android.model

/**
 * Persistent string storage for the saved queues' JSON.
 */
interface QueueIdStore {
    /**
     * Holds the whole JSON array of saved queues. A null or blank value reads as no queues.
     */
    var queueId: String?
}

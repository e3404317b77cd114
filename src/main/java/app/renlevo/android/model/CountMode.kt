package app.renlevo.android.model

/**
 * Which kind of counts the library shows, chosen by the device-local-counts flag.
 */
enum class CountMode {
    RELEASE_COUNTS,
    DEVICE_LOCAL_COUNTS,
    ;

    val isReleaseCounts: Boolean get() = this == RELEASE_COUNTS

    companion object {
        /**
         * Flag on gives DEVICE_LOCAL_COUNTS; flag off gives RELEASE_COUNTS.
         */
        fun fromFlag(deviceLocalCountsOn: Boolean): CountMode = if (deviceLocalCountsOn) DEVICE_LOCAL_COUNTS else RELEASE_COUNTS
    }
}

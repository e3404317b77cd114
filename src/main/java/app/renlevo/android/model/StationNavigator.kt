package app.renlevo.android.model

object StationNavigator {

    /** Find the index of a station by id. Returns `null` if not found. */
    fun indexOfStationId(stationId: String?, stations: List<RadioStation>): Int? {
        if (stationId == null) return null
        val idx = stations.indexOfFirst { it.id == stationId }
        return if (idx >= 0) idx else null
    }

    /**
     * Returns the station at `[currentIndex + offset]`, bounds-checked.
     * If `offset == 0`, always returns null.
     */
    fun getNeighborStation(
        currentId: String?,
        stations: List<RadioStation>,
        offset: Int
    ): RadioStation? {
        // A null or unknown id gives null, whatever the offset.
        val index = indexOfStationId(currentId, stations) ?: return null
        val target = index + offset
        if (target == index) return null
        // getOrNull gives null past either end. For example, index 2 with offset -1 gives station
        // 1, and offset +5 in a list of 4 gives null.
        return stations.getOrNull(target)
    }
}

package app.renlevo.android.api

object VersionComparator {
    /**
     * Returns true if [serverApiVersion] is older than [requiredVersion] using
     * dot-separated numeric comparison; missing parts count as 0.
     * Returns false for unparseable versions (lenient).
     */
    fun isVersionLess(
        serverApiVersion: String,
        requiredVersion: String,
    ): Boolean {
        val serverParts = parseVersion(serverApiVersion) ?: return false
        val requiredParts = parseVersion(requiredVersion) ?: return false

        // The shorter list is padded with zeros, so "1.16" equals "1.16.0" and "1.16" is less than
        // "1.16.1".
        val len = maxOf(serverParts.size, requiredParts.size)
        for (i in 0 until len) {
            val serverRaw = if (i in serverParts.indices) serverParts[i] else 0
            val requiredRaw = if (i in requiredParts.indices) requiredParts[i] else 0
            if (serverRaw != requiredRaw) {
                return serverRaw < requiredRaw
            }
        }

        // Equal versions are not less.
        return false
    }

    private fun parseVersion(version: String): List<Int>? {
        val parts = version.split(".")
        if (parts.isEmpty()) return null

        return parts.map { part ->
            val num = part.toIntOrNull()
            // A non-numeric or negative part such as "1.x" or "-1" rejects the whole version,
            // because this return leaves parseVersion, not just the lambda.
            if (num == null || num < 0) return null
            num
        }
    }

    /**
     * Returns [serverApiVersion] if [majorVersion] is 30 and [serverApiVersion] is strictly
     * less than [requiredVersion]. Returns null in all other cases.
     */
    fun versionIfBelow(
        majorVersion: Int,
        serverApiVersion: String?,
        requiredVersion: String?,
    ): String? {
        if (majorVersion != 30 || serverApiVersion == null || requiredVersion == null) return null
        return if (isVersionLess(serverApiVersion, requiredVersion)) serverApiVersion else null
    }
}

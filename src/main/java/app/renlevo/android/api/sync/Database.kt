package app.renlevo.android.api.sync

/**
 * The SQL store the offline library index runs on: statements with positional arguments, queries
 * whose rows are read through a [KeyLookup], and transactions. [SqliteDatabase] is the one over JDBC.
 */
interface Database {
    fun execute(sql: String, arguments: List<Any?> = emptyList())

    fun <T> query(sql: String, arguments: List<String> = emptyList(), map: (KeyLookup) -> T): List<T>

    fun <T> transaction(body: () -> T): T

    fun close()
}

/** A result row: columns read by their 0-based position. */
typealias Row = KeyLookup

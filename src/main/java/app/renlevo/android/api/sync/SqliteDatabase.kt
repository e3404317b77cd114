package app.renlevo.android.api.sync

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types

/**
 * The Database over a JDBC Connection.
 *
 * Statements are cached by their SQL text, so repeated runs of the same
 * text reuse one prepared statement.
 */
class SqliteDatabase(private val connection: Connection) : Database {

private val statementCache = StatementCache()

private fun getCachedStatement(sql: String): PreparedStatement =
statementCache[sql] ?: connection.prepareStatement(sql).also {
statementCache[sql] = it
}

private fun PreparedStatement.bindArguments(arguments: List<Any?>) {
arguments.forEachIndexed { index, value ->
val position = index + 1
when (value) {
null -> setNull(position, Types.NULL)
is String -> setString(position, value)
is Long -> setLong(position, value)
is Int -> setLong(position, value.toLong())
is Boolean -> setLong(position, if (value) 1 else 0)
else -> setString(position, value.toString())
}
}
}

override fun execute(sql: String, arguments: List<Any?>) {
// PRAGMAs without arguments run on a plain Statement, outside the cache.
if (arguments.isEmpty() && sql.trimStart().startsWith("PRAGMA", ignoreCase = true)) {
connection.createStatement().use { it.execute(sql) }
return
}
getCachedStatement(sql).apply {
bindArguments(arguments)
executeUpdate()
}
}

override fun <T> query(sql: String, arguments: List<String>, map: (KeyLookup) -> T): List<T> {
val statement = getCachedStatement(sql)
statement.bindArguments(arguments)
return statement.executeQuery().use { results ->
buildList {
val lookup = RowReader(results)
while (results.next()) add(map(lookup))
}
}
}

override fun <T> transaction(body: () -> T): T {
// Inside an already open transaction the block simply joins it.
if (!connection.autoCommit) return body()
connection.autoCommit = false
return try {
val result = body()
connection.commit()
result
} catch (failure: Throwable) {
// A failing rollback is ignored so the original failure is what propagates.
runCatching { connection.rollback() }
throw failure
} finally {
// Restored even on failure, so the next call starts a fresh transaction.
connection.autoCommit = true
}
}

override fun close() {
// Close failures are ignored so the connection is still closed.
statementCache.values.forEach { statement -> runCatching { statement.close() } }
statementCache.clear()
connection.close()
}

/** Columns read by their position in the select list; lookups are
 * 0-based, JDBC's are 1-based. */
private class RowReader(private val results: ResultSet) : KeyLookup {

override fun lookupName(id: Int): String? = results.getString(id + 1)

override fun lookupId(id: Int): Long? =
results.getLong(id + 1).takeUnless { results.wasNull() }
}

/**
 * One prepared statement per distinct SQL text, evicting and closing the
 * least recently used past the cap.
 */
private class StatementCache : LinkedHashMap<String, PreparedStatement>(32, 0.75f, true) {
override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, PreparedStatement>?): Boolean {
// Runs after each insert; with access order, the 49th distinct SQL evicts and closes the least
// recently used statement.
if (size <= CAPACITY) return false
eldest?.value?.let { runCatching { it.close() } }
return true
}

private companion object {
const val CAPACITY = 48
}
}
}

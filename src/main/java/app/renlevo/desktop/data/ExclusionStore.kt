/*
 * Keeps the exclusion rules in a state flow seeded from exclusions.json in the given directory,
 * and writes them back after each change. The add, remove, window and toggle methods all go
 * through updateState, which swaps the in-memory rules first and then writes or deletes the file
 * on the IO dispatcher. Readers use the flow or its current value, and reload rereads the file
 * into the state.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.Album
import app.renlevo.android.model.ExclusionKind
import app.renlevo.android.model.ExclusionRule
import app.renlevo.android.model.ExclusionRuleStore
import app.renlevo.android.model.ExclusionRules
import app.renlevo.android.model.ExclusionScope
import app.renlevo.android.model.YearlyWindow

import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet

class ExclusionStore(private val directory: Path = AppDirectories.stateDir()) {
    /**
     * Loaded synchronously during construction, so creating the store reads the file on the
     * calling thread.
     */
    private val state = MutableStateFlow(loadState())

    val publicState: StateFlow<ExclusionRules> = state.asStateFlow()
    val currentState: ExclusionRules get() = state.value
    fun rules(): ExclusionRules = currentState
    val current: ExclusionRules get() = state.value

    fun reload() { state.value = loadState() }

    /**
     * Kind, scope and id must all match; a rule with the same id but another scope does not count.
     */
    fun hasExclusion(kind: ExclusionKind, scope: ExclusionScope, key: String): Boolean =
        state.value.rules.any { it.kind == kind && it.scope == scope && it.id == key }

    fun filterAlbums(list: List<Album>, kind: ExclusionKind): List<Album> =
        state.value.filterAlbums(list, kind)

    suspend fun addExclusion(rule: ExclusionRule): Boolean =
        updateState { it.withRule(rule) }

    suspend fun removeExclusion(rule: ExclusionRule): Boolean =
        updateState { it.withoutRule(rule) }

    suspend fun addScopedExclusion(rule: ExclusionRule, window: YearlyWindow): Boolean =
        updateState { it.withWindow(rule, window) }

    /** Add when absent, remove when present. Returns true when the rule was added. */
    suspend fun toggleExclusion(rule: ExclusionRule): Boolean {
        // Presence is checked against the rules before the change, so the returned flag tells
        // which branch ran.
        val add = !hasExclusion(rule.kind, rule.scope, rule.id)
        if (add) addExclusion(rule) else removeExclusion(rule)
        return add
    }

    /** Applies the transform atomically, then persists the rules on the IO dispatcher. Returns whether the write succeeded. */
    private suspend fun updateState(transform: (ExclusionRules) -> ExclusionRules): Boolean {
        // updateAndGet may run the transform more than once if another update races in, so the
        // transform must have no side effects.
        val updated = state.updateAndGet(transform)
        return withContext(Dispatchers.IO) {
            runCatching {
                // An empty rule set deletes the file instead of writing an empty list, and
                // loadState then falls back to empty rules. The in-memory state keeps the change
                // even when this write fails.
                if (updated.rules.isEmpty()) FileStore.deleteFile(exclusionsFile())
                else FileStore.writeText(exclusionsFile(), ExclusionRuleStore.serialize(updated.rules))
            }.isSuccess
        }
    }

    private fun exclusionsFile(): Path = ScopedFiles.resolve(directory, "exclusions.json")

    private fun loadState(): ExclusionRules {
        // A missing file, reported as null text, yields an empty rule set.
        val text = FileStore.readText(exclusionsFile()) ?: return ExclusionRules()
        return ExclusionRules(ExclusionRuleStore.deserialize(text))
    }
}

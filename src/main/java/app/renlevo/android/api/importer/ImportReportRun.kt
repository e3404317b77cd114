package app.renlevo.android.api.importer

import app.renlevo.android.model.Track
import app.renlevo.android.model.historyimport.ImportBundle
import app.renlevo.android.model.historyimport.ImportLedger
import app.renlevo.android.model.historyimport.ImportSource
import app.renlevo.android.model.historyimport.ImportStatus
import app.renlevo.android.model.historyimport.HistoryImportReport
import app.renlevo.android.model.historyimport.ServerPlayStamp
import app.renlevo.android.model.historyimport.StarredIds

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

/**
 * Builds the [HistoryImportReport], reading the shared references only when it runs.
 */
internal suspend fun runImport(
    scope: CoroutineScope,
    importBundle: ImportBundle,
    importSource: ImportSource,
    libraryTracks: List<Track>,
    ledgerBefore: ImportLedger,
    starredIds: Ref.ObjectRef<StarredIds>,
    serverPlays: Ref.ObjectRef<List<ServerPlayStamp>>,
    status: ImportStatus,
) = HistoryImportReport.build(
    importBundle,
    importSource,
    libraryTracks,
    ledgerBefore,
    status,
    serverPlays.element,
    starredIds.element,
)

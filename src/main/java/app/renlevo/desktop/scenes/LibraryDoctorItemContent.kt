/*
 * Renders one tag-write journal as a card in a lazy list, with a header (expand chevron,
 * timestamp, folder, file summary, restore control), any restore results for that journal, and an
 * expandable list of its entries. All shared UI state arrives through the constructor as Compose
 * state holders, so clicks only write to them: toggling expansion edits selectedNames, and
 * choosing Restore sets selectedItem. The restore itself is not started here. Progress and results
 * come back in through restoringPath and groupedResults, keyed by the journal's full path string.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.librarydoctor.TextSanitizer
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.librarydoctor.DateFormatter
import app.renlevo.desktop.librarydoctor.RestoreOutcome
import app.renlevo.desktop.librarydoctor.TagWriteJournalFile
import app.renlevo.desktop.librarydoctor.TagWriteRestoreResult
import app.renlevo.desktop.onPress

/**
 * Holds the list data and the state holders shared across every rendered item; restorable is
 * passed unchanged to JournalSummary to decide what can be restored.
 */
class LibraryDoctorItemContent(
    private val items: List<TagWriteJournalFile>,
    private val colors: DesktopColors,
    private val selectedNames: MutableState<Set<String>>,
    private val restorable: Set<String>,
    private val restoringPath: MutableState<String?>,
    private val selectedItem: MutableState<TagWriteJournalFile?>,
    private val groupedResults: MutableState<Map<String, List<TagWriteRestoreResult>>>,
    private val searchText: State<String?>,
) {
    /**
     * The caller must pass an index inside items, because items[index] throws otherwise; scope is
     * what makes Modifier.weight available to the inner Column.
     */
    @Composable
    fun renderItem(
        scope: LazyItemScope,
        index: Int,
    ) {
        val file = items[index]
        // The full path string is the key used for expansion, restore progress and grouped
        // results, so those lookups stay unique even when two journals share a basename.
        val name = file.path.toString()
        val basename = file.path.fileName.toString()
        // Expansion is derived from the shared set on every recomposition rather than kept as
        // local state, so it survives the item scrolling out of the lazy list.
        val expanded = name in selectedNames.value
        Column(
            verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.gap),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.elevated)
                    .padding(Dimens.Spacing.cardPadding),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.gap), verticalAlignment = Alignment.Top) {
                val chevron = if (expanded) Icons.Filled.ExpandMore else Icons.Filled.ChevronRight
                Icon(
                    imageVector = chevron,
                    contentDescription = null,
                    tint = colors.textSecondary,
                    modifier =
                        Modifier.size(18.dp).onPress(
                            remember(expanded, name) {
                                {
                                    selectedNames.value =
                                        if (expanded) selectedNames.value - name else selectedNames.value + name
                                }
                            },
                        ),
                )
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    modifier = Modifier.weight(1f),
                ) {
                    // Falls back to the basename both when the journal has no date and when
                    // formatIsoTimestamp returns null. For example, an unparseable date shows the
                    // file name rather than an empty line.
                    val timestamp = file.date?.let { DateFormatter.formatIsoTimestamp(it) ?: basename } ?: basename
                    Text(text = timestamp, color = colors.textPrimary, style = AppTypography.Typography.body)

                    // The folder line is omitted entirely when folderSummary returns null.
                    JournalSummary.folderSummary(file)?.let { folder ->
                        Text(text = folder, color = colors.textPrimary, style = AppTypography.Typography.label, maxLines = 2)
                    }

                    Text(
                        text = JournalSummary.summarizeFiles(file, restorable),
                        color = colors.textSecondary,
                        style = AppTypography.Typography.label,
                    )
                }

                when {
                    // The spinner wins over the button for the journal currently being restored. A
                    // journal that cannot be restored shows neither.
                    restoringPath.value == name ->
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = colors.accentSolid,
                            strokeWidth = 2.dp,
                        )

                    // While any restore is running, restoringPath is non-null, so Restore buttons
                    // on all other journals stay visible but disabled.
                    JournalSummary.canRestore(file, restorable) ->
                        RenleVoButton(
                            text = "Restore…",
                            onClick = remember(file) { { selectedItem.value = file } },
                            variant = ButtonVariant.SECONDARY,
                            enabled = restoringPath.value == null,
                        )
                }
            }

            // Results appear only after an entry for this path exists in groupedResults; an empty
            // list still shows the outcome summary line.
            groupedResults.value[name]?.let { results ->
                Text(
                    text = JournalSummary.summarizeOutcomes(results),
                    color = colors.textPrimary,
                    style = AppTypography.Typography.label,
                )
                // Only failed outcomes get their own line, in the warning colour, showing the
                // relative path and the failure reason; other outcomes are covered by the summary
                // alone.
                results.forEach { result ->
                    (result.outcome as? RestoreOutcome.Failed)?.let { failed ->
                        Text(
                            text = JournalSummary.relativePath(result.filePath, searchText.value) + ": " + failed.reason,
                            color = colors.statusWarn,
                            style = AppTypography.Typography.label,
                        )
                    }
                }
            }

            if (expanded) {
                // Only entries without a trashed file or whose trashed file was moved are listed
                file.entries.filter { it.trashedFile?.isMove != false }.forEach { entry ->
                    Column(
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        modifier = Modifier.padding(start = Dimens.Spacing.indent),
                    ) {
                        Text(
                            text = TextSanitizer.sanitize(JournalSummary.relativePath(entry.filePath, searchText.value)),
                            color = colors.textPrimary,
                            style = AppTypography.Typography.code,
                        )
                        // Each entry may yield zero or more change lines, each drawn as its own
                        // label.
                        JournalSummary.describeChanges(entry).forEach { line ->
                            Text(text = line, color = colors.textSecondary, style = AppTypography.Typography.label)
                        }
                    }
                }
            }
        }
    }
}

/*
 * Composable helpers for a desktop scene: a generic dropdown picker that highlights the current
 * value, and a lazy-list section of checkbox rows. Neither helper keeps its own selection. The
 * caller owns the menu's open flag and the selected set, and passes them in. Changes come back
 * through callbacks, and the UI updates when the caller's state changes and recomposes.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.onPress
import app.renlevo.desktop.rockbox.RockboxSendQueue

private val itemSpacingDp = 0f

private val RockboxSendQueue.code: Int
  get() = getGeneration

// A single option of the picker; the currently selected one is drawn in the accent colour.
@Composable
internal fun <T> PickerItem(
  label: (T) -> String,
  item: T,
  selected: T,
  colors: DesktopColors,
) {
  // Uses equals (==), so every item equal to the selected value is highlighted, not just the same
  // instance.
  Text(
    text = label(item),
    color = if (item == selected) colors.accentSolid else colors.textPrimary,
    style = AppTypography.textStyle(),
  )
}

// Choosing an option closes the menu before it is reported.
@Composable
private fun <T> PickerMenu(
  expanded: MutableState<Boolean>,
  value: T,
  items: List<T>,
  onSelect: (T) -> Unit,
  label: (T) -> String,
  colors: DesktopColors,
) {
  // Visibility follows the caller's state; dismissing closes the menu without calling onSelect.
  DropdownMenu(
    expanded = expanded.value,
    onDismissRequest = { expanded.value = false },
  ) {
    // Items appear in list order; an empty list opens an empty menu.
    for (item in items) {
      DropdownMenuItem(
        text = { PickerItem(label = label, item = item, selected = value, colors = colors) },
        onClick = { expanded.value = false; onSelect(item) },
      )
    }
  }
}

// Rows of (id, title) pairs keyed by id; tapping the row or its checkbox toggles the id.
internal fun LazyListScope.scopeList(
  items: List<Pair<String, String>>,
  onItemTap: (String) -> Unit,
  selected: Set<String>,
  colors: DesktopColors,
) {
  // Ids serve as lazy-list keys, so they must be unique; stable keys let rows keep their state
  // when the list is reordered.
  items(items.size, key = { items[it].first }) { index ->
    val (id, title) = items[index]
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .onPress { onItemTap(id) }
        .padding(horizontal = Dimens.itemPadding()),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The checkbox only reflects the selected set, so its tick changes only after the caller
      // updates that set in response to onItemTap.
      Checkbox(
        checked = id in selected, onCheckedChange = { onItemTap(id) },
        colors = CheckboxDefaults.colors(colors.accentSolid),
      )

      // Long titles are cut to a single line ending in an ellipsis.
      Text(
        text = title,
        color = colors.textPrimary,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = AppTypography.textStyle(),
      )
    }
  }
}

package app.renlevo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.HeaderLists
import app.renlevo.android.model.IdLists
import app.renlevo.desktop.PairingFormState.HeaderRow

@Composable
private fun AdvancedHeadersSection(
    colors: DesktopColors,
    state: PairingFormState,
    onChange: (PairingFormState) -> Unit,
) {
    Text(
        text = "Add HTTP headers sent on every server request. " +
            "Useful for Cloudflare Access (CF-Access-Client-Id, " +
            "CF-Access-Client-Secret), Authelia, or basic-auth " +
            "chains in front of Navidrome.",
        style = Typography.body,
        color = colors.canvas,
        modifier = Modifier.fillMaxWidth(),
    )
    // Row callbacks read through this holder, so a lambda captured in an earlier composition still
    // edits the latest header list instead of rolling back changes made to other rows since then.
    val currentState = rememberUpdatedState(state)
    for (header in state.customHeaders) {
        // Keyed by id so each row keeps its own composition state when rows are removed.
        key(header.id) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement =
                    Arrangement.spacedBy(Dimens.spacingSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                plainField(
                    label = "Header",
                    value = header.key,
                    onValueChange = { onHeaderNameChanged(onChange, header, currentState, it) },
                    modifier = Modifier.weight(1f),
                )
                plainField(
                    label = "Value",
                    value = header.value,
                    onValueChange = { onHeaderValueChanged(onChange, header, currentState, it) },
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = "−",
                    style = Typography.title,
                    color = colors.destructive,
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.cornerSmall))
                        .onPress { onHeaderRemoved(onChange, header, currentState) }
                        .padding(horizontal = Dimens.spacingMedium, vertical = 4.dp),
                )
            }
        }
    }
    HeaderPresetMenuContent(
        currentHeaderNames = state.customHeaders.map { it.key },
        onHeadersParsed = { headers -> onHeadersParsed(onChange, currentState, headers) },
    )
    Text(
        text = "Add header",
        style = Typography.label,
        color = colors.accentStart,
        modifier = Modifier
            .clip(RoundedCornerShape(AppShapes.cornerSmall))
            .onPress { onHeaderAdded(onChange, state) }
            .padding(horizontal = Dimens.spacingMedium, vertical = 4.dp),
    )
}

private fun onHeaderAdded(
    onChange: (PairingFormState) -> Unit,
    state: PairingFormState,
) {
    onChange(state.copy(customHeaders = state.customHeaders + HeaderRow()))
}

private fun onHeaderRemoved(
    onChange: (PairingFormState) -> Unit,
    header: HeaderRow,
    state: State<PairingFormState>,
) {
    // Removal also reads the current list, so a press that arrives after other edits keeps them.
    onChange(
        state.value.copy(
            customHeaders = IdLists.removeById(
                state.value.customHeaders,
                header.id,
                HeaderRow::id,
            ),
        ),
    )
}

private fun onHeaderNameChanged(
    onChange: (PairingFormState) -> Unit,
    header: HeaderRow,
    state: State<PairingFormState>,
    name: String,
) {
    val headers = state.value.customHeaders
    // Copies the row found in the current list rather than the captured header, so the value field
    // keeps its latest edit. If the row has already been removed, the edit is dropped.
    headers.firstOrNull { it.id == header.id }?.let { existing ->
        onChange(
            state.value.copy(
                customHeaders = IdLists.replaceById(
                    headers,
                    header.id,
                    HeaderRow::id,
                    existing.copy(key = name),
                ),
            ),
        )
    }
}

private fun onHeaderValueChanged(
    onChange: (PairingFormState) -> Unit,
    header: HeaderRow,
    state: State<PairingFormState>,
    value: String,
) {
    val headers = state.value.customHeaders
    // Copying the current row keeps the latest key. A row that has already been removed makes this
    // a no-op.
    headers.firstOrNull { it.id == header.id }?.let { existing ->
        onChange(
            state.value.copy(
                customHeaders = IdLists.replaceById(
                    headers,
                    header.id,
                    HeaderRow::id,
                    existing.copy(value = value),
                ),
            ),
        )
    }
}

private fun onHeadersParsed(
    onChange: (PairingFormState) -> Unit,
    state: State<PairingFormState>,
    headers: List<HeaderRow>,
) {
    // Parsed headers are combined with the list current when the callback runs, not the list from
    // when the menu was composed.
    onChange(
        state.value.copy(
            customHeaders = HeaderLists.filterMissingHeaders(
                headers,
                state.value.customHeaders,
                { it.key },
                { header, value -> header.copy(value = value) },
                { key, value -> HeaderRow(key = key, value = value) },
            ),
        ),
    )
}

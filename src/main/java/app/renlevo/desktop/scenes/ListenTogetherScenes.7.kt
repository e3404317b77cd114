package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import app.renlevo.android.api.link.TogetherSession

private fun onSubmitInvite(
    session: TogetherSession,
    first: MutableState<String>,
    second: MutableState<String>,
    third: MutableState<String>,
) {
    submitInvite(session, first, second, third)
}

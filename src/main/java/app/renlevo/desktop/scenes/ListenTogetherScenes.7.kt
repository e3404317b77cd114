package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import app.renlevo.android.api.link.TogetherSession

private fun onInviteTextChanged(state: MutableState<String>, text: String) {
    writeText(state, text)
}

// Pastes the clipboard's text, if there is any, into the field.
private fun pasteClipboardText(manager: ClipboardManager, state: MutableState<String>) {
    // If the clipboard holds no text, getText() yields null, so this returns early and the field
    // keeps its current value.
    val pasted = manager.getText()?.text ?: return
    writeText(state, pasted)
}

private fun onSubmitInvite(
    session: TogetherSession,
    first: MutableState<String>,
    second: MutableState<String>,
    third: MutableState<String>,
) {
    submitInvite(session, first, second, third)
}

// Leaves the session, then resets the listen-together navigation.
private fun leaveSession(session: TogetherSession) {
    session.leave()
    ListenTogetherNavigator.reset()
}

// The open* actions run the caller's callback first, then navigate.
private fun openStart(onNavigate: () -> Unit) {
    onNavigate()
    ListenTogetherNavigator.navigate(ListenTogetherNavigator.Route.Start)
}

private fun openCreate(onNavigate: () -> Unit) {
    onNavigate()
    ListenTogetherNavigator.navigate(ListenTogetherNavigator.Route.Create)
}

private fun openSession(onNavigate: () -> Unit, session: TogetherSession) {
    onNavigate()
    // Session screens are reached through show(session), not through a Route value.
    ListenTogetherNavigator.show(session)
}

private fun openJoin(onNavigate: () -> Unit) {
    onNavigate()
    ListenTogetherNavigator.navigate(ListenTogetherNavigator.Route.Join(""))
}

/**
 * Unlike the open* actions, the goTo* actions only navigate and run no caller callback.
 */
private fun goToStart() {
    ListenTogetherNavigator.navigate(ListenTogetherNavigator.Route.Start)
}

private fun goToCreate() {
    ListenTogetherNavigator.navigate(ListenTogetherNavigator.Route.Create)
}

private fun goToSession(session: TogetherSession) {
    ListenTogetherNavigator.show(session)
}

private fun goToJoin() {
    ListenTogetherNavigator.navigate(ListenTogetherNavigator.Route.Join(""))
}

/**
 * Navigates to the same Start route as goToStart.
 */
private fun returnToStart() {
    ListenTogetherNavigator.navigate(ListenTogetherNavigator.Route.Start)
}

private fun describe(description: String, receiver: SemanticsPropertyReceiver) {
    // Sets the label that accessibility services such as screen readers announce for this node.
    receiver.contentDescription = description
}

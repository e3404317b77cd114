package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import app.renlevo.android.api.link.TogetherSession

/**
 * Listen Together's routes, over the overlay's state ([ListenTogetherController]): Start is the
 * host's page (which offers to start while nothing is hosted), Create starts hosting and shows it,
 * Join the join form with a code.
 */
object ListenTogetherNavigator {
    sealed class Route {
        data object Start : Route()
        data object Create : Route()
        data class Join(val code: String) : Route()
    }

    fun navigate(route: Route) {
        when (route) {
            Route.Start -> ListenTogetherController.setState(ListenTogetherController.ListenTogetherState.Host)
            Route.Create -> ListenTogetherController.onSessionStateChanged(ListenTogetherProvider.current())
            is Route.Join -> ListenTogetherController.setState(ListenTogetherController.ListenTogetherState.Join(route.code))
        }
    }

    /** The joined host's view, or the hosted session's. */
    fun show(session: TogetherSession) {
        ListenTogetherController.setState(
            if (session.hostState.value != null) ListenTogetherController.ListenTogetherState.Guest
            else ListenTogetherController.ListenTogetherState.Host
        )
    }

    /** Closes the overlay. */
    fun reset() {
        ListenTogetherController.clear()
    }
}

/** Puts [text] in the invite field [state]. */
internal fun writeText(state: MutableState<String>, text: String) {
    state.value = text
}

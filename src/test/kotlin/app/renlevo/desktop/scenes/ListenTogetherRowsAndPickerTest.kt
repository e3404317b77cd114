/*
 * Drives the Listen Together screens headlessly in an offscreen Compose scene and checks them
 * through the semantics tree. Each test builds on one real TogetherSession over a loopback
 * ConnectListener and a stub RequestHandler. It renders a composable, finds nodes by their exact
 * text and fires their click or set-text actions directly, then asserts on the session's hosted
 * session and on ListenTogetherController's state. Actions run at once while drawn text only
 * changes on the next render, so the tests render again before reading text. end() stops the
 * session and resets the controller and provider after every test.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.renlevo.android.api.link.ConnectListener
import app.renlevo.android.api.link.Identity
import app.renlevo.android.api.link.ListenTogetherManager
import app.renlevo.android.api.link.RemoteSession
import app.renlevo.android.api.link.RequestHandler
import app.renlevo.android.api.link.SessionHub
import app.renlevo.android.api.link.TogetherSession
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.connect.ConnectState
import app.renlevo.android.model.connect.ErrorCode
import app.renlevo.android.model.connect.PlaybackAction
import app.renlevo.android.model.connect.PlaybackState
import app.renlevo.desktop.RenleVoDesktopTheme
import java.net.InetAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Settings' Listen Together rows, the output picker's Listen Together rows and its Add by address, and the host's page. */
class ListenTogetherRowsAndPickerTest {
    /**
     * Stands in for the local player: its status is always a paused state with an empty queue and
     * queueRev 1, and every playback request succeeds by returning no error code.
     */
    private val player = object : RequestHandler {
        override suspend fun fetchStatus() = ConnectState(PlaybackState.PAUSED, 0, 0, 0, false, RepeatMode.OFF, 80, queueRev = 1, queue = emptyList(), sentAtMs = System.currentTimeMillis())
        override suspend fun sendRequest(action: PlaybackAction): ErrorCode? = null
    }
    private val me = Identity("this-device", "This PC", "linux")
    /**
     * The listener binds to the loopback address only, so these tests open no port on outside
     * interfaces.
     */
    private val listener = ConnectListener(me, SessionHub(player), { true }, { null }, bindAddress = InetAddress.getLoopbackAddress())
    private val manager = ListenTogetherManager(me, "This PC", player, { listOf("http://127.0.0.1:4533") }, null, listener)
    /**
     * The single session every test drives, joined to a RemoteSession on this device's id and the
     * manager's peers.
     */
    private val together = TogetherSession(manager, RemoteSession(me.deviceId, manager.peers, { null }))

    /**
     * Runs after each test: stops hosting, closes the listener, then clears the controller's state
     * and the provider's session, which all outlive one test and would otherwise leak into the
     * next.
     */
    @AfterTest
    fun end() {
        together.stop()
        listener.close()
        ListenTogetherController.clear()
        ListenTogetherProvider.session = null
    }

    /**
     * A 900 by 700 offscreen scene wrapped in the app's theme, so the composables lay out as they
     * would in the window.
     */
    private fun scene(content: @Composable () -> Unit) = ImageComposeScene(900, 700) { RenleVoDesktopTheme { content() } }
    /**
     * Gathers the nodes of every semantics owner, so nodes from any popup owner are searched as
     * well as the main content.
     */
    private fun ImageComposeScene.nodes(): List<SemanticsNode> = semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
    /**
     * Flattens each node's text list, so a node with several text parts gives several entries.
     */
    private fun ImageComposeScene.texts(): List<String> = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    /**
     * Takes the first node that both has a click action and has a text equal to the label, then
     * invokes that action directly; if no node matches, first throws NoSuchElementException.
     */
    private fun ImageComposeScene.click(text: String) = nodes().first { n ->
        n.config.getOrNull(SemanticsActions.OnClick) != null && n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }.config[SemanticsActions.OnClick].action!!.invoke()

    @Test
    fun settingsStartListenTogetherHostsASession() {
        val scene = scene { ListenTogetherSettingsRows(together) }
        try {
            scene.render()
            // Before hosting, the settings rows offer joining.
            assertTrue("Join Listen Together" in scene.texts())
            scene.click("Start Listen Together")
            // The click alone starts hosting: an open hosted session exists before the scene is
            // rendered again.
            assertTrue(together.hostedSession.value?.isClosed == false)
            scene.render()
            // Hosting: the row names the session, and starting is no longer offered.
            assertTrue("Listen Together" in scene.texts() && "Start Listen Together" !in scene.texts())
            // Its rows open the host page and the join form.
            scene.click("Listen Together")
            // The hosting row moves the controller to the host page.
            assertEquals(ListenTogetherController.ListenTogetherState.Host, ListenTogetherController.state.value)
            scene.click("Join Listen Together")
            // The join row opens the join form with an empty code.
            assertEquals(ListenTogetherController.ListenTogetherState.Join(""), ListenTogetherController.state.value)
        } finally {
            scene.close()
        }
    }

    @Test
    fun thePickersRowsOpenTheHostPageAndTheJoinForm() {
        // The output section is given the session directly, and the provider is also set; end()
        // clears it again.
        ListenTogetherProvider.session = together
        var closed = 0
        // closed counts how often the section asks to be dismissed.
        val scene = scene { ListenTogetherOutputSection(together) { closed++ } }
        try {
            scene.render()
            // Unlike the settings row, the picker's start row both starts hosting and moves
            // straight to the host page.
            scene.click("Start Listen Together")
            assertEquals(ListenTogetherController.ListenTogetherState.Host, ListenTogetherController.state.value)
            assertTrue(together.hostedSession.value?.isClosed == false)
            scene.render()
            scene.click("Join Listen Together")
            assertEquals(ListenTogetherController.ListenTogetherState.Join(""), ListenTogetherController.state.value)
            // Both rows dismissed the picker, one call each.
            assertEquals(2, closed)
        } finally {
            scene.close()
        }
    }

    @Test
    fun theHostPageShowsTheCodeAndItsGuestsAndEndsTheSession() {
        // Hosting starts before composing, so the page has a code to show on its first render.
        together.startHosting()
        // The code in its grouped text form is what the page must show verbatim.
        val code = together.hostedSession.value!!.localUser.toGroupedText()
        ListenTogetherController.setState(ListenTogetherController.ListenTogetherState.Host)
        val scene = scene { ListenTogetherHost(together, emptyList(), 0) }
        try {
            scene.render()
            // A new session shows its code, an empty guest list and the link button together.
            assertTrue(code in scene.texts() && "No guests yet" in scene.texts() && "Copy Link" in scene.texts())
            scene.click("End Listen Together")
            // The session closes on its own dispatcher: the page follows once it has.
            runBlocking { withTimeout(5_000) { together.hostedSession.first { it == null } } }
            // Two renders let the page pick up the closed session before its text is read.
            repeat(2) { scene.render() }
            assertTrue("Listen Together has ended." in scene.texts())
            // Starting again from the ended page must give a new open session and an End button
            // within three renders.
            scene.click("Start Listen Together")
            repeat(3) { scene.render() }
            assertTrue(together.hostedSession.value?.isClosed == false && "End Listen Together" in scene.texts())
        } finally {
            scene.close()
        }
    }

    @Test
    fun addByAddressKeepsAnAddressNothingAnswersAndEmptiesTheFieldOnceAdded() {
        // Records every address the picker passes on, in order.
        val asked = mutableListOf<String>()
        val scene = scene {
            CastPicker(emptyList(), false, null, emptyList(), {}, {}, onRescan = {}, onAddAddress = { asked += it; it == "192.168.0.42:49152" },
                onRename = {}, onForget = {}, onDismiss = {})
        }
        // The address field is the only node with a set-text action, so the first such node is
        // typed into by replacing its text.
        fun type(text: String) = scene.nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        // Reads the field's current editable text, or null if it has none.
        fun field() = scene.nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }.config.getOrNull(SemanticsProperties.EditableText)?.text
        try {
            scene.render()
            type("127.0.0.1:9")
            scene.render()
            scene.click("Add")
            repeat(3) { scene.render() }
            // The failed address was offered exactly once.
            assertEquals(listOf("127.0.0.1:9"), asked)
            assertTrue(scene.texts().any { it.startsWith("Nothing at that address") })
            // On failure the field keeps the address so it can be corrected.
            assertEquals("127.0.0.1:9", field())
            type("192.168.0.42:49152")
            scene.render()
            scene.click("Add")
            repeat(3) { scene.render() }
            // On success the field is emptied and the earlier failure message is gone.
            assertEquals("", field())
            assertTrue(scene.texts().none { it.startsWith("Nothing at that address") })
        } finally {
            scene.close()
        }
    }
}

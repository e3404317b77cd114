package app.renlevo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import app.renlevo.desktop.scenes.ConnectPlayOnSection

/** The sidebar's Connect section: the other RenleVo instances on this network, shown while there are any. */
@Composable
internal fun PeersSidebarSection(vm: DesktopViewModel) {
    val peers by vm.connectSession.peers.collectAsState()
    if (peers.isNotEmpty()) ConnectPlayOnSection(vm.connectSession) {}
}

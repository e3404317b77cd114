/*
 * Asks the resolver whether a peer is away behind a tunnel and passes a null answer through
 * unchanged.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.HomeAddressResolver

private class PeerAwayChecker(private val resolver: HomeAddressResolver) {
    fun checkPeerAway(peer: String): Boolean? = resolver.isAwayBehindTunnel(peer)
}

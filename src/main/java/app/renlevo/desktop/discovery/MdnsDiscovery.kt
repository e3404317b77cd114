package app.renlevo.desktop.discovery

import app.renlevo.android.api.peer.SendToPeer
import app.renlevo.android.api.peer.SendToSession
import app.renlevo.android.model.json.IpAddresses
import app.renlevo.desktop.data.AppDirectories
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.file.Files
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener

/**
 * mDNS do desktop (`_renlevo._tcp.local.` por omissão) — JmDNS em cada IPv4 LAN privado do host.
 *
 * Anuncia o serviço, navega à procura de peers e publica a lista de peers, via [SendToSession].
 */
class MdnsDiscovery(
    private val serviceType: String = "_renlevo._tcp",
    private val hostSuffix: String = "",
    private val log: (String) -> Unit = {},
    // The interface addresses to run on; a run of two instances on one machine can pass loopback.
    private val addresses: () -> List<InetAddress> = ::getLocalAddresses,
) : SendToSession {
    private val executor =
        Executors.newSingleThreadExecutor { Thread(it, if (hostSuffix.isEmpty()) "renlevo-sendto-mdns" else "renlevo-connect-mdns").apply { isDaemon = true } }
    private val lock = Any()

    // Estado protegido por [lock] (leituras em parâmetro local).
    private var dnsInstances: List<JmDNS> = emptyList()
    // Kept so that reregisterAll can announce it again on freshly created instances.
    private var registration: Triple<String, Int, Map<String, String>>? = null
    private var browseCallback: ((List<SendToPeer>) -> Unit)? = null
    private var serviceListener: ServiceListener? = null
    // Keyed by JmDNS instance and service name, so the same peer seen on two interfaces gets two
    // entries. LinkedHashMap keeps the first-resolution order, even when an entry is re-resolved.
    private val resolved = LinkedHashMap<Pair<JmDNS, String>, SendToPeer>()

    // Observabilidade (NÃO usam [lock]: nunca bloqueiam o I/O do mDNS).
    @Volatile private var statusCallback: ((String) -> Unit)? = null
    // Marcado em falhas (ver [reportError]); o próximo browse recria as instâncias JmDNS.
    private var advertising = false

    /** Callback invocado em falhas de socket/anúncio/browse. */
    override fun observeConnectionState(callback: (String) -> Unit) = run { statusCallback = callback }
    private fun reportError(reason: String) {
        advertising = true
        statusCallback?.invoke(reason)
    }

    /** JmDNS por IPv4 de cada interface LAN. */
    private fun getDnsInstances(): List<JmDNS> {
        // Cached while non-empty. If no interface could be opened, every call scans and tries
        // again.
        if (dnsInstances.isNotEmpty()) return dnsInstances
        val list = mutableListOf<JmDNS>()
        for (addr in addresses()) {
            val jmdns =
                runCatching { JmDNS.create(addr, addr.hostAddress.replace('.', '-') + hostSuffix) }
                    .onFailure {
                            log("mDNS on ${addr.hostAddress} failed: $it")
                            reportError("socket")
                        }
                    .getOrNull()
            if (jmdns != null) list.add(jmdns)
        }
        dnsInstances = list
        log("mDNS on ${dnsInstances.size} interface(s)")
        return dnsInstances
    }

    // ─── Anúncio (executor-backed). ───

    override fun connect(name: String, port: Int, txt: Map<String, String>) =
        execute {
            synchronized(lock) {
                registration = Triple(name, port, txt)
                for (dns in getDnsInstances()) {
                    runCatching {
                            // Clear the previous announcement first, so a repeated connect
                            // replaces the service rather than adding a second one.
                            dns.unregisterAllServices()
                            dns.registerService(
                                ServiceInfo.create(serviceType + ".local.", name, port, 0, 0, txt)
                            )
                        }
                        .onFailure {
                            log("advertise failed: $it")
                            reportError("advertise")
                        }
                }
            }
        }

    override fun disconnect() = execute { stopAdvertisingNow() }

    // ─── Browse (executor-backed). ───

    override fun observePeers(callback: (List<SendToPeer>) -> Unit) =
        execute { browseNow(callback) }

    override fun stopDiscovery() = execute { stopBrowsingNow() }

    fun shutdown() {
        synchronized(lock) {
            registration = null
            serviceListener = null
            browseCallback = null
            resolved.clear()
            for (dns in dnsInstances) runCatching {
                dns.unregisterAllServices()
                dns.close()
            }
            dnsInstances = emptyList()
        }
        // State is cleared first. shutdownNow then drops queued tasks, so later connect/observe
        // calls are rejected by the executor.
        executor.shutdownNow()
    }

    // ===== Internals (toda a mutação sob [lock]) =====

    private fun stopAdvertisingNow() {
        synchronized(lock) {
            registration = null
            for (dns in dnsInstances) runCatching { dns.unregisterAllServices() }
            // Instances are closed only when neither an announcement nor a browse remains.
            closeIfIdle()
        }
    }

    private fun stopBrowsingNow() {
        synchronized(lock) {
            serviceListener?.let { sl ->
                for (dns in dnsInstances)
                    runCatching { dns.removeServiceListener(serviceType + ".local.", sl) }
            }
            serviceListener = null
            browseCallback = null
            resolved.clear()
            closeIfIdle()
        }
    }

    private fun browseNow(callback: (List<SendToPeer>) -> Unit) {
        synchronized(lock) {
            browseCallback = callback
            // Only one ServiceWatcher may be registered at a time; the old one is removed before
            // the new one is added.
            serviceListener?.let { sl ->
                for (dns in dnsInstances)
                    runCatching { dns.removeServiceListener(serviceType + ".local.", sl) }
            }
            serviceListener = null

            // Depois de uma falha, recriar as instâncias (e reanunciar) antes de voltar a navegar.
            if (advertising) reregisterAll()

            val listener = ServiceWatcher()
            serviceListener = listener
            for (dns in getDnsInstances()) {
                runCatching { dns.addServiceListener(serviceType + ".local.", listener) }
                    .onFailure {
                        log("browse failed: $it")
                        reportError("browse")
                    }
            }
        }
    }

    private fun reregisterAll() {
        // Fechar as instâncias JmDNS antigas antes de as recriar e reanunciar o registo atual.
        for (dns in dnsInstances) runCatching { dns.close() }
        resolved.clear()
        dnsInstances = emptyList()
        advertising = false
        val reg = registration
        for (dns in getDnsInstances()) {
            if (reg != null) {
                runCatching {
                        dns.registerService(
                            ServiceInfo.create(
                                serviceType + ".local.",
                                reg.first,
                                reg.second,
                                0,
                                0,
                                reg.third,
                            )
                        )
                    }
                    .onFailure {
                        log("advertise failed: $it")
                        reportError("advertise")
                    }
            }
        }
    }

    private inner class ServiceWatcher : ServiceListener {
        override fun serviceAdded(event: ServiceEvent) {
            // Resolution is asynchronous: the result arrives later in serviceResolved. Persistent, as
            // JmDNS may resolve the address before the TXT record is read; the id then follows.
            event.dns.requestServiceInfo(event.type, event.name, true, DNS_RESOLVE_TIMEOUT_MS)
        }

        override fun serviceRemoved(event: ServiceEvent) {
            // Dispatch only when an entry was actually dropped, so a removal of an unresolved
            // service causes no callback.
            val removed = synchronized(lock) { resolved.remove(event.dns to event.name) != null }
            if (removed) dispatchResults()
        }

        override fun serviceResolved(event: ServiceEvent) {
            val peer = toDiscoveredService(event.info) ?: return
            synchronized(lock) {
                // A watcher replaced by a later browse or stop still gets late events; the
                // identity check discards them.
                if (serviceListener !== this) return // desinscrito enquanto resolvia — ignorar.
                resolved[event.dns to event.name] = peer
            }
            dispatchResults()
        }
    }

    private fun dispatchResults() {
        // Snapshot the callback and the peer list under the lock, then invoke the callback outside
        // it, so a slow callback never holds the lock against the JmDNS threads.
        val (cb, list) = synchronized(lock) { browseCallback to resolved.values.toList() }
        cb?.invoke(list)
    }

    private fun closeIfIdle() {
        if (registration == null && serviceListener == null) {
            for (dns in dnsInstances) runCatching { dns.close() }
            dnsInstances = emptyList()
            advertising = false // instâncias fechadas: nada a recriar no próximo browse.
        }
    }

    private fun toDiscoveredService(info: ServiceInfo): SendToPeer? {
        // Prefer a private IPv4, then a private IPv6. A service with neither is not reported.
        val host =
            info.inet4Addresses.firstOrNull { IpAddresses.isPrivateAddress(it.address) }?.hostAddress
                ?: info.inet6Addresses.firstOrNull { IpAddresses.isPrivateAddress(it.address) }?.hostAddress
                ?: return null
        // A service reporting no usable port is skipped.
        if (info.port <= 0) return null
        // A missing or empty "id" or "name" TXT value falls back to the service instance name.
        val id = info.getPropertyString("id")?.takeIf { it.isNotEmpty() } ?: info.name
        val name = info.getPropertyString("name")?.takeIf { it.isNotEmpty() } ?: info.name
        return SendToPeer(id = id, name = name, kind = info.getPropertyString("kind") ?: "", host = host, port = info.port)
    }

    private fun execute(block: () -> Unit) {
        executor.execute(block)
    }

    companion object {
        private const val DNS_RESOLVE_TIMEOUT_MS = 3_000L

        // Prefixos de interfaces virtuais/de túnel (Docker, VMs, VPNs) que não são a LAN do utilizador.
        private val VIRTUAL_PREFIXES =
            listOf("docker", "veth", "br-", "virbr", "vmnet", "vboxnet", "tailscale", "tun", "utun", "wg", "zt")

        /** IPv4 privados do host, sem loopback, interfaces virtuais, e excluindo nomes virtuais. */
        fun getLocalAddresses(): List<InetAddress> =
            runCatching {
                    Collections.list(NetworkInterface.getNetworkInterfaces())
                        .filter {
                            runCatching {
                                    // Each interface is checked on its own, so one that throws is
                                    // excluded without dropping the rest.
                                    it.isUp && !it.isLoopback && it.supportsMulticast() && !it.isVirtual
                                }
                                .getOrDefault(false)
                        }
                        .filter { iface ->
                            val n = iface.name.lowercase()
                            // Prefix match on the lowercased name, e.g. "tun0", "wg0" or "docker0"
                            // are excluded.
                            VIRTUAL_PREFIXES.none { n.startsWith(it) }
                        }
                        .flatMap { Collections.list(it.inetAddresses) }
                        .filter { it is Inet4Address && IpAddresses.isPrivateAddress(it.address) && !it.isLoopbackAddress }
                        .distinct()
                }
                .getOrDefault(emptyList())

        /** UUID por instalação, persistido em `send-to-id`. */
        fun getOrCreateSendToId(): String {
            val path = AppDirectories.dataDir().resolve("send-to-id")
            val existing = runCatching { Files.readString(path).trim() }.getOrNull()
            // A missing, unreadable or blank file leads to a new id.
            if (!existing.isNullOrEmpty()) return existing
            val fresh = UUID.randomUUID().toString().uppercase(Locale.ROOT)
            // A write failure is ignored. The new id is still returned, but the next call will
            // generate another one.
            runCatching {
                Files.createDirectories(path.parent)
                Files.writeString(path, fresh)
            }
            return fresh
        }

        /** Nome do host exibível (DESKTOP-XYZ). Windows: `COMPUTERNAME`; POSIX: nome da máquina. */
        fun getHostLabel(): String {
            val raw = System.getenv("COMPUTERNAME") ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
            // "DESKTOP-XYZ.local" becomes "DESKTOP-XYZ". A null, blank or "localhost" name becomes
            // "RenleVo".
            return raw?.substringBefore('.').let { if (it.isNullOrBlank() || it == "localhost") "RenleVo" else it }
        }

        /** `windows`/`linux`. */
        fun getOsFamily(): String {
            val os = System.getProperty("os.name").orEmpty()
            // Every non-Windows OS, macOS included, is reported as "linux".
            return if (os.contains("windows", ignoreCase = true)) "windows" else "linux"
        }
    }
}

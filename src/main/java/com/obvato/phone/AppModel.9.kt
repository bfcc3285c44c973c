package com.obvato.phone

import com.obvato.phone.core.ContourConfiguration
import com.obvato.phone.core.GatewayPauseChoice
import com.obvato.phone.core.GatewaySlotException
import com.obvato.phone.core.GatewaySlotId
import com.obvato.phone.core.GatewaySlotState
import com.obvato.phone.core.GatewaySlotTicket
import com.obvato.phone.core.GatewaySlotsTransport
import com.obvato.phone.core.IPv4Address
import com.obvato.phone.core.tr
import com.obvato.phone.data.GatewaySlotTicketStore
import com.obvato.phone.data.GatewaySlotsHttp
import com.obvato.phone.tunnel.TunnelPhase
import com.obvato.phone.tunnel.TunnelState
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppModel(
    private val contours: ContourService,
    private val secrets: SecretStore,
    private val store: StateStore,
    private val clock: IssueClock,
    private val transport: ImportTransport,
    private val cameraAccess: CameraAccess,
    private val linkClaims: LinkClaims,
    private val journal: AppJournal,
    private val recovery: RecoveryService,
    private val journalExport: JournalExport,
    private val sessions: SessionConnector,
    private val vpnPermission: VpnPermission,
    private val kineticJitter: KineticJitterService,
    private val backgroundRefresh: BackgroundRefresh,
    private val scope: CoroutineScope,
    private val gatewaySlots: GatewaySlotsHttp?,
    seedDeepLink: String?
) {
    /** The profile waiting for the VPN permission grant. */
    private var pendingEnable: UUID? = null

    internal val _configuration = MutableStateFlow(ContourConfiguration())
    internal val _note = MutableStateFlow<String?>(null)

    /** Gateway slots currently being claimed — rows show their own progress. */
    private val _slotPending = MutableStateFlow<Set<UUID>>(emptySet())

    /** Tickets for the slots this device currently holds, keyed by profile id. */
    private val slotTickets = ConcurrentHashMap<UUID, GatewaySlotTicket>()
    private val slotTicketStore = GatewaySlotTicketStore(secrets)

    /**
     * Last adoption attempt per profile. Throttled because the watch fires on every
     * tunnel state tick.
     */
    private val adoptTriedAt = HashMap<UUID, Long>()

    /** The device that holds the profile's slot instead of us, or null. */
    private suspend fun otherHolder(slots: GatewaySlotsTransport, id: UUID): GatewaySlotState.Holder? {
        val slot = GatewaySlotId.make(id)
        val states = try {
            slots.slots()
        } catch (cancelled: CancellationException) {
            // Rethrown so that coroutine cancellation is not swallowed by the catch-all below.
            throw cancelled
        } catch (_: Exception) {
            // When the slot list cannot be read, no other holder is reported.
            return null
        }
        return states.firstOrNull { it.slot == slot }?.otherHolder
    }

    /** Claim the profile's gateway slot for this device and remember its ticket. */
    private suspend fun claimSlot(id: UUID, choice: GatewayPauseChoice?, quiet: Boolean = false) {
        val slots = gatewaySlots ?: return
        val slot = GatewaySlotId.make(id)
        try {
            val (_, token) = slots.claim(slot, slotDeviceName(), choice)
            slotTickets[id] = GatewaySlotTicket(slot, token)
            // A copy is saved so that the store never shares the live concurrent map.
            slotTicketStore.save(HashMap(slotTickets))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: GatewaySlotException.SignedOut) {
            // Signed out: nothing to claim with, and nothing to report.
        } catch (failure: Exception) {
            // Non-fatal: the gateway still connects, just without a slot.
            journal("слот шлюза не занят: ${failure.message ?: failure.javaClass.simpleName}")
            // Quiet claims, such as background adoption, only write to the journal.
            if (!quiet) {
                _note.value = tr(
                    "Сайт Контура не ответил, шлюз подключается без договорённости с другими устройствами: %s",
                    failure.message ?: failure.javaClass.simpleName
                )
            }
        }
    }

    /** Forget the slot's ticket and hand the slot back to the gateway. */
    internal fun releaseSlot(id: UUID) {
        // Clearing the throttle lets the profile be adopted again right away the next time it
        // connects.
        adoptTriedAt.remove(id)
        // Without a ticket there is nothing to hand back, so the gateway is not called.
        val ticket = slotTickets.remove(id) ?: return
        slotTicketStore.save(HashMap(slotTickets))
        val slots = gatewaySlots ?: return
        // The local ticket is already gone, so a failed release is only retried by the gateway
        // itself.
        scope.launch {
            try {
                slots.release(ticket.slot, ticket.token)
            } catch (_: Exception) {
            }
        }
    }

    /** Drop a ticket the gateway no longer accepts, unless it was replaced meanwhile. */
    private fun forgetDeadTicket(id: UUID, token: String) {
        val ticket = slotTickets[id] ?: return
        // The two-argument remove only drops the same ticket instance, so a ticket stored by a
        // newer claim under this id survives.
        if (ticket.token == token && slotTickets.remove(id, ticket)) {
            slotTicketStore.save(HashMap(slotTickets))
        }
    }

    private fun startSlotWatch() {
        val slots = gatewaySlots ?: return
        scope.launch {
            var previous = emptySet<UUID>()
            tunnelState.collect { state ->
                adoptConnected(slots, state)
                val active = state.activeIds
                // Profiles that left the active set no longer need their slot.
                for (id in previous - active) releaseSlot(id)
                previous = active
            }
        }
    }

    internal fun adoptConnected(
        slots: GatewaySlotsTransport,
        state: TunnelState
    ) {
        val pins = _configuration.value
        val now = System.currentTimeMillis()
        for (id in state.activeIds) {
            val pin = pins.profile(id) ?: continue
            if (!pin.singleDevice) continue
            if (id in slotTickets) continue
            if (id in _slotPending.value) continue
            if (state.forConnection(id).phase != TunnelPhase.CONNECTED) continue
            val last = adoptTriedAt[id]
            // A profile is retried at most once every 300000 ms, which is five minutes.
            if (last != null && now - last < 300_000) continue
            // Stamped before launching, so state ticks that arrive while the adoption runs do not
            // start another one.
            adoptTriedAt[id] = now
            scope.launch { adopt(slots, id) }
        }
    }

    private suspend fun adopt(slots: GatewaySlotsTransport, id: UUID) {
        val slot = GatewaySlotId.make(id)
        val states = try {
            slots.slots()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            return
        }
        val foreign = states.firstOrNull { it.slot == slot }?.otherHolder
        // Someone else holds it: leave it to them.
        if (foreign != null) return
        // Free slot and the profile is on: claim it quietly.
        if (!isOn(id) || id in slotTickets) return
        claimSlot(id, choice = null, quiet = true)
    }

    /** After the grant dialog: start whatever the user was actually asking for. */
    fun permissionResult(granted: Boolean) {
        val id = pendingEnable
        // Cleared first so that a repeated result cannot enable the same profile twice.
        pendingEnable = null
        if (granted && id != null) enable(id)
        else if (!granted) _note.value = tr("Без разрешения на VPN туннель не запустить.")
    }

    /** Resolve [host] to one IPv4 address, or null; an IPv4 literal comes back as is. */
    internal fun resolveIPv4(host: String): String? {
        // An IPv4 literal needs no lookup.
        IPv4Address.parse(host)?.let { return it.toString() }
        return runCatching {
            // The first 4-byte address is IPv4. A failed lookup yields null.
            InetAddress.getAllByName(host).firstOrNull { it.address.size == 4 }?.hostAddress
        }.getOrNull()
    }

    fun clearNote() {
        _note.value = null
    }

    companion object {
        /** Reads the whole stream, or returns null once it grows past [limit] bytes. */
        fun readLimited(stream: InputStream, limit: Int): ByteArray? {
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            do {
                val read = stream.read(buffer)
                if (read < 0) return out.toByteArray()
                out.write(buffer, 0, read)
            } while (out.size() <= limit)
            return null
        }
    }
}

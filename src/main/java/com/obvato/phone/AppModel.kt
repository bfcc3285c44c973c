package com.obvato.phone

import android.app.Application
import android.content.Intent
import com.obvato.phone.core.AppLanguage
import com.obvato.phone.core.ContourConfiguration
import com.obvato.phone.core.DirectSetCatalogSync
import com.obvato.phone.core.GatewayHolderPrompt
import com.obvato.phone.core.GatewaySlotTicket
import com.obvato.phone.core.LicenseEngine
import com.obvato.phone.core.LicenseReport
import com.obvato.phone.core.LicenseSync
import com.obvato.phone.core.TunnelSettingsCache
import com.obvato.phone.data.AppSettings
import com.obvato.phone.data.DeviceIdentity
import com.obvato.phone.data.FileGatewayPauseMarks
import com.obvato.phone.data.GatewaySlotTicketStore
import com.obvato.phone.data.GatewaySlotsHttp
import com.obvato.phone.data.KeystoreInternalVault
import com.obvato.phone.data.KeystoreSecretsVault
import com.obvato.phone.data.KeystoreSetupVault
import com.obvato.phone.data.ProfileStore
import com.obvato.phone.data.SshHostKeys
import com.obvato.phone.tunnel.CombinedTunnelController
import com.obvato.phone.tunnel.InternalTunnelController
import com.obvato.phone.tunnel.TunnelController
import com.obvato.phone.tunnel.TunnelState
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Application-wide state holder: it owns the profile store and observable configuration,
 * the keystore vaults and settings, the tunnel controllers, SSH host-key trust, the
 * licensing pipeline (engine, sync, gateway slots, direct-set catalogue), the language
 * choice, the message surface and the debug hooks.
 */
class AppModel(internal val app: Application) {

    companion object {
        private const val DEBUG_DIRECT = "com.obvato.phone.debug.DIRECT"
        private const val DEBUG_DISABLE = "com.obvato.phone.debug.DISABLE"
        private const val DEBUG_ENABLE = "com.obvato.phone.debug.ENABLE"
        private const val DEBUG_STATE = "com.obvato.phone.debug.STATE"
        private const val DEBUG_TAKE = "com.obvato.phone.debug.TAKE"
        /**
         * 65536 bytes is 64 KiB.
         */
        const val MAX_FILE_BYTES = 65536
        const val MAX_GATEWAYS = 3
        /**
         * Delay in milliseconds, here one second.
         */
        private const val SETUP_SAVE_DELAY_MS = 1000L

        // Reads the whole stream, or returns null as soon as more than [limit] bytes arrived.
        @Throws(IOException::class)
        fun readLimited(stream: InputStream, limit: Int): ByteArray? {
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            do {
                val read = stream.read(buffer)
                // End of stream: an empty stream yields an empty array, not null.
                if (read < 0) {
                    return out.toByteArray()
                }
                out.write(buffer, 0, read)
            } while (out.size() <= limit)
            return null
        }
    }

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val store = ProfileStore(app)
    private val vault = KeystoreSecretsVault(app)
    private val settings = AppSettings(app)
    private val sshHostKeys = SshHostKeys(app)
    private val exitSettingsCache = TunnelSettingsCache(File(app.filesDir, "tunnel-settings.cache"))

    /**
     * The cache is attached inside also, so it is in place before the combined controller below
     * wraps this tunnel.
     */
    private val tunnel = TunnelController(app).also { it.setExitSettingsCache(exitSettingsCache) }
    private val internalVault = KeystoreInternalVault(app)

    private val slotTicketStore = GatewaySlotTicketStore(File(app.filesDir, GatewaySlotTicketStore.FILE_NAME))
    private val slotTickets = ConcurrentHashMap<UUID, GatewaySlotTicket>()

    private val pauseMarks = FileGatewayPauseMarks(File(app.filesDir, FileGatewayPauseMarks.FILE_NAME))

    private val internalTunnel = InternalTunnelController(app)

    // Runs the exit tunnel and the gateway tunnels together.
    private val combined = CombinedTunnelController(tunnel, internalTunnel)
    /**
     * Starts as Imported until something else sets the value.
     */
    internal val _configuration = MutableStateFlow(ContourConfiguration.Imported)
    val configuration: StateFlow<ContourConfiguration> = _configuration
    val tunnelState: StateFlow<TunnelState> = tunnel.state
    private val _languageChoice = MutableStateFlow(settings.language())
    val languageChoice: StateFlow<LanguageChoice> = _languageChoice
    /**
     * When the saved choice carries no language, English is used.
     */
    private val _language = MutableStateFlow(settings.language().language ?: AppLanguage.English)
    val language: StateFlow<AppLanguage> = _language
    private val _headerLines = MutableStateFlow(settings.headerLines())
    val headerLines: StateFlow<Boolean> = _headerLines

    internal val _note = MutableStateFlow<String?>(null)
    val note: StateFlow<String?> = _note
    /**
     * One buffered slot lets a single request be emitted with no collector waiting. With the slot
     * full, emit suspends and tryEmit returns false.
     */
    private val _permissionRequests = MutableSharedFlow<Intent>(extraBufferCapacity = 1)
    val permissionRequests: SharedFlow<Intent> = _permissionRequests
    /**
     * Lazy, so the assets are extracted on first use, not when the model is built.
     */
    private val scriptAssets by lazy { Wireguard.extractAssets(app) }

    private val version = BuildConfig.VERSION_NAME
    private val identity = DeviceIdentity(app)
    private val license = LicenseEngine(
        store = ContourLicenseStore(app),
        currentSchemeHash = { Commands.sha256(File(app.filesDir, Keystore.SCHEME_FILE)) },
        nativeSystem = NativeSystem(),
        keystore = LicenseKeystore(vault),
        evidenceDir = File(app.filesDir, "license-evidence")
    )
    /**
     * Exposes the engine's report flow as is, without copying it.
     */
    private val licenseReport: StateFlow<LicenseReport?> = license.report

    // Signs sync payloads with the device's seed from the vault.
    private val licenseSync = LicenseSync.Sign { deviceId, payload ->
        CanonicalJson.signCanonical(vault.seedB64(deviceId), payload)
    }

    private val gatewaySlots = GatewaySlotsHttp()
    /**
     * Starts as no message paired with false.
     */
    internal val _licenseMessage = MutableStateFlow<Pair<String?, Boolean>>(null to false)
    val licenseMessage: StateFlow<Pair<String?, Boolean>> = _licenseMessage

    private val directStore = DirectStore(app)

    private val catalogSync = DirectSetCatalogSync(app, directStore, licenseSync, gatewaySlots)
    private val syncHost = SyncHost(app)
    private val sync = SyncController(
        licenseSync = licenseSync, engine = license, store = ContourLicenseStore(app),
        keystore = LicenseKeystore(vault), reportSink = { applyReport(it) },
        // On activation renew the catalogue at once, ignoring the floors; on
        // deactivation drop it.
        activatedChanged = { on ->
            if (on) catalogSync.renewNow(ignoreFloors = true)
            else catalogSync.onDeactivated()
        },
        onMessage = { m -> _licenseMessage.value = m },
        context = SyncContext(syncHost, vault, vault, settings.url(), settings.token(), version))

    // Debug-bridge bookkeeping.
    internal val debugRows = HashMap<UUID, String>()
    private val debugDomains: MutableList<String> = ArrayList()
    private val _gatewayPrompt = MutableStateFlow<GatewayHolderPrompt?>(null)
    val gatewayPrompt: StateFlow<GatewayHolderPrompt?> = _gatewayPrompt
    private val _slotPending = MutableStateFlow<Set<UUID>>(emptySet())
    val slotPending: StateFlow<Set<UUID>> = _slotPending

    // Time of the last adoption attempt per profile, kept in memory only.
    private val adoptTriedAt = HashMap<UUID, Long>()
    internal val setupVault = KeystoreSetupVault(app)
    private var wizard: WizardSetup? = null
    /**
     * LinkedHashMap keeps editors in insertion order when iterated.
     */
    private val editors = LinkedHashMap<UUID, EditorSetup>()
    private val sshBusy = AtomicBoolean(false)

    internal var converging = false
    private var dirty = false
    private var intended: Target? = null
    private var pendingEnable: UUID? = null
    private var runningDirectDigest: String? = null
    private var setupSave: Job? = null
    private var setupsRestored = false
}

package com.obvato.phone

import android.app.Application
import android.content.Intent
import android.os.Build
import com.obvato.phone.core.AppLanguage
import com.obvato.phone.core.ContourConfiguration
import com.obvato.phone.core.DirectSetCatalogSync
import com.obvato.phone.core.DirectSetRegion
import com.obvato.phone.core.DirectSetStore
import com.obvato.phone.core.DirectSettings
import com.obvato.phone.core.ExitSecrets
import com.obvato.phone.core.GatewayHolderPrompt
import com.obvato.phone.core.InternalSecrets
import com.obvato.phone.core.LicenseEngine
import com.obvato.phone.core.LicenseKeyring
import com.obvato.phone.core.LicensePolicy
import com.obvato.phone.core.LicenseReport
import com.obvato.phone.core.LicenseSync
import com.obvato.phone.core.ServerSyncFiles
import com.obvato.phone.core.TunnelSettingsCache
import com.obvato.phone.core.VpsScriptAssets
import com.obvato.phone.core.foldingLegacyDirectList
import com.obvato.phone.data.AndroidHardwareId
import com.obvato.phone.data.AppSettings
import com.obvato.phone.data.CatalogHttp
import com.obvato.phone.data.DeviceIdentity
import com.obvato.phone.data.FileGatewayPauseMarks
import com.obvato.phone.data.FileLicenseVault
import com.obvato.phone.data.GatewaySlotTicketStore
import com.obvato.phone.data.GatewaySlotsHttp
import com.obvato.phone.data.KeystoreInternalVault
import com.obvato.phone.data.KeystoreSecretsVault
import com.obvato.phone.data.KeystoreSetupVault
import com.obvato.phone.data.KeystoreSyncKeyStore
import com.obvato.phone.data.LicenseHttpTransport
import com.obvato.phone.data.ProfileStore
import com.obvato.phone.data.SshHostKeys
import com.obvato.phone.data.SyncBookStore
import com.obvato.phone.data.SyncHttp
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
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class AppModel(internal val app: Application) {

    companion object {
        /** Reads the whole stream, or returns null once it grows past [limit] bytes. */
        @Throws(IOException::class)
        fun readLimited(stream: InputStream, limit: Int): ByteArray? {
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            // Stops as soon as the buffer passes limit. With limit 10000, two full 8192-byte reads
            // reach 16384 and return null even if the stream ends there. A stream of exactly limit
            // bytes is returned whole, and with limit 0 only an empty stream is returned.
            do {
                val read = stream.read(buffer)
                if (read < 0) return out.toByteArray()
                out.write(buffer, 0, read)
            } while (out.size() <= limit)
            return null
        }
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the other loops; anything uncaught is
     * only journaled.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate + CoroutineExceptionHandler { _, throwable ->
            journal("scope: необработанная ошибка: " + throwable.message)
        }
    )

    private val store = ProfileStore(File(app.filesDir, "Contour/profiles.json"))

    private val vault = KeystoreSecretsVault(app)

    private val settings = AppSettings(app)

    private val sshHostKeys = SshHostKeys(app)

    private val exitSettingsCache = TunnelSettingsCache()

    private val tunnel = TunnelController(app, exitSettingsCache::current)

    private val internalVault = KeystoreInternalVault(app)

    private val internalTunnel = InternalTunnelController(app, tunnel::log) {
        scope.launch { relaunch() }
    }

    private val slotTicketStore = GatewaySlotTicketStore(File(app.filesDir, "Contour/gateway-slots.json"))

    /**
     * Loaded once into a concurrent map; the combined controller reads and drops tickets through
     * the callbacks below.
     */
    private val slotTickets = ConcurrentHashMap(slotTicketStore.load())

    private val pauseMarks = FileGatewayPauseMarks(File(app.filesDir, "Contour/gateway-pauses.json"))

    /**
     * gatewaySlots is declared further down and is still null here, so it is passed as a lambda
     * and read only when called.
     */
    private val combined = CombinedTunnelController(
        app,
        tunnel::log,
        { scope.launch { relaunch() } },
        exitSettingsCache::current,
        { gatewaySlots },
        { id -> slotTickets[id]?.token },
        { id, token -> forgetDeadTicket(id, token) },
        pauseMarks
    )

    // A configuration still in the legacy direct-list layout is converted once and saved back.
    internal val _configuration = MutableStateFlow(
        store.load().let { loaded -> loaded.foldingLegacyDirectList()?.also { store.save(it) } ?: loaded }
    )

    val configuration: StateFlow<ContourConfiguration> = _configuration.asStateFlow()

    /**
     * The first connected source with a start time wins, in the order internal, outbound, gateway.
     * The other fields always come from outbound, and the handshake time is the latest of the
     * three. Before the first combine the value is an empty TunnelState.
     */
    val tunnelState: StateFlow<TunnelState> = combine(
        tunnel.state,
        internalTunnel.state,
        combined.state
    ) { outbound, internalState, gateway ->
        val live = listOf(internalState, outbound, gateway)
            .firstOrNull { it.connected && it.connectedAt != null }
        if (live == null) outbound
        else outbound.copy(
            connected = true,
            connectedAt = live.connectedAt,
            lastHandshakeAt = listOfNotNull(outbound.lastHandshakeAt, internalState.lastHandshakeAt, gateway.lastHandshakeAt).maxOrNull()
        )
    }.stateIn(scope, SharingStarted.Eagerly, TunnelState())

    private val _languageChoice = MutableStateFlow(LanguageChoice.of(settings.languageChoice))

    val languageChoice: StateFlow<LanguageChoice> = _languageChoice.asStateFlow()

    private val _language = MutableStateFlow(AppLanguage.RU)

    val language: StateFlow<AppLanguage> = _language.asStateFlow()

    private val _headerLines = MutableStateFlow(settings.headerLines)
    /** The user toggle of the two-line profile layout. */
    val headerLines: StateFlow<Boolean> = _headerLines.asStateFlow()

    internal val _note = MutableStateFlow<String?>(null)

    val note: StateFlow<String?> = _note.asStateFlow()

    /**
     * One buffer slot lets a request be emitted without suspending while a collector is busy.
     * There is no replay, so a request made with no collector is lost.
     */
    private val _permissionRequests = MutableSharedFlow<Intent>(extraBufferCapacity = 1)

    val permissionRequests: SharedFlow<Intent> = _permissionRequests.asSharedFlow()

    /** The server script files, read from the app assets on first use. */
    internal val scriptAssets: VpsScriptAssets by lazy {
        // A missing asset throws on first access, and the lazy value is then retried on the next
        // access.
        fun asset(name: String): String = app.assets.open(name).bufferedReader().use { it.readText() }
        VpsScriptAssets(
            template = asset("vps_script.tpl"),
            peerProgram = asset("vps_peer_program.py"),
            maskProgram = asset("contour-mask.py")
        )
    }

    private val version = VERSION

    private val identity = DeviceIdentity(app)

    internal val license = LicenseEngine(
        vault = FileLicenseVault(File(app.filesDir, "Contour/license.json")),
        policy = LicensePolicy(
            LicenseKeyring.ofBase64(mapOf("k1" to "izfcADd30hdrirOfas2KPjJnhad/io/6NZOekuqgvGc=")),
            AndroidHardwareId.current(app)
        ),
        appVersion = VERSION,
        integrityEnabled = true
    )

    val licenseReport: StateFlow<LicenseReport> = license.report

    /** Null when no backend site is configured: no license HTTP client is created then. */
    internal val licenseSync = LicenseSync.siteUrl("license-ru.example")?.let { base ->
        LicenseSync(
            base = base,
            transport = LicenseHttpTransport(base, identity, VERSION),
            identity = identity,
            license = license,
            deviceName = (Build.MANUFACTURER + " " + Build.MODEL).take(100),
            appVersion = VERSION,
            installationId = identity::installationId,
            altSites = LicenseSync.siteUrl("license-en.example")?.let { mapOf(AppLanguage.EN to it) } ?: emptyMap(),
            platform = "android"
        )
    }

    /** The paid-gateway slot client; null when no backend site is configured. */
    internal val gatewaySlots = LicenseSync.siteUrl("license-ru.example")?.let { base ->
        GatewaySlotsHttp(
            base = base,
            identity = identity,
            deviceId = { licenseSync?.registration?.value?.deviceId },
            appVersion = VERSION
        )
    }

    internal val _licenseMessage = MutableStateFlow<Pair<String, Boolean>?>(null)

    val licenseMessage: StateFlow<Pair<String, Boolean>?> = _licenseMessage.asStateFlow()

    /**
     * Property initializers and init blocks run in declaration order. This block runs before
     * directStore, catalogSync, syncHost and sync exist, so the loops that need them start in the
     * later init block.
     */
    init {
        loadEnglish()
        applyLanguage()
        startLicenseLoops()
        // Both vaults keep a copy of storage that failed to decrypt; it is only reported here.
        store.damagedCopy?.let { tunnel.log("profiles.json не разобрался: копия сохранена как $it") }
        // Opening the keystore-backed vaults is slow, so they are warmed up off the main thread.
        scope.launch(Dispatchers.IO) {
            vault.warmUp()
            internalVault.warmUp()
            listOfNotNull(vault.damagedCopy, internalVault.damagedCopy).forEach {
                journal("хранилище секретов не расшифровалось: копия сохранена как $it")
            }
        }
    }

    private val directStore = object : DirectSetStore {
        override val settings get() = _configuration.value.direct
        // Changes only the direct part of the current configuration and saves it through update.
        override fun update(change: (DirectSettings) -> DirectSettings) {
            val current = _configuration.value
            this@AppModel.update(current.copy(direct = change(current.direct)))
        }
    }

    /** The signed catalog of direct sets; null when no backend site is configured. */
    internal val catalogSync = LicenseSync.siteUrl("license-ru.example")?.let { base ->
        DirectSetCatalogSync(
            http = CatalogHttp(base, "Contour/$VERSION (android)"),
            store = directStore,
            keyring = LicenseKeyring.ofBase64(mapOf("k1" to "izfcADd30hdrirOfas2KPjJnhad/io/6NZOekuqgvGc=")),
            region = { DirectSetRegion.current(*systemLocaleTags().toTypedArray()) }
        )
    }

    private val syncHost = object : SyncHost {
        override fun configuration(): ContourConfiguration = _configuration.value

        override fun secrets(ids: List<UUID>): Map<UUID, ExitSecrets> =
            ids.associateWith { vault.readStrict(it.toString()) ?: ExitSecrets() }

        override fun internalSecrets(ids: List<UUID>): Map<UUID, InternalSecrets> =
            ids.associateWith { internalVault.readStrict(it.toString()) ?: InternalSecrets() }

        override fun applyInternal(secrets: Map<UUID, InternalSecrets>, removed: List<UUID>) {
            // An absent entry counts as the default value, so a default value is never written,
            // and an unchanged one is not rewritten.
            for ((id, value) in secrets) {
                if (value != (internalVault.readStrict(id.toString()) ?: InternalSecrets())) {
                    internalVault.write(id.toString(), value)
                }
            }
            removed.forEach { internalVault.delete(it.toString()) }
        }

        override fun apply(configuration: ContourConfiguration, secrets: Map<UUID, ExitSecrets>, removed: List<UUID>) {
            // Captured before update so running connections can be compared with their previous
            // exit and profile.
            val before = _configuration.value
            for ((id, value) in secrets) {
                if (value != (vault.readStrict(id.toString()) ?: ExitSecrets())) {
                    vault.write(id.toString(), value)
                }
            }
            removed.forEach { vault.delete(it.toString()) }
            // Secrets are written and deleted before the new configuration is published.
            this@AppModel.update(configuration)
            // Running connections whose profile vanished are stopped; changed ones trigger a relaunch.
            var changed = false
            for (id in runningIds()) {
                val exit = configuration.exit(id)
                val profile = configuration.profile(id)
                // The connection is stopped and not compared further. An id that disappears counts
                // as a stop, not a change.
                if (exit == null && profile == null) {
                    disableConnection(id)
                    continue
                }
                if (exit != before.exit(id) || profile != before.profile(id)) {
                    changed = true
                }
            }
            // A single relaunch covers all changed connections.
            if (changed) relaunch()
        }

        override fun post(message: String) {
            _note.value = message
        }
    }

    private val sync: SyncController? = if (licenseSync != null) {
        SyncController(
            scope,
            ServerSyncFiles(
                SyncHttp(LicenseSync.siteUrl("license-ru.example")!!, identity, { licenseSync.registration.value.deviceId }, VERSION),
                KeystoreSyncKeyStore(app)
            ),
            SyncBookStore(File(app.filesDir, "Contour/sync.json")),
            syncHost,
            { (Build.MANUFACTURER + " " + Build.MODEL).trim().take(60) }
        )
    } else {
        null
    }

    /**
     * Runs after catalogSync and sync are initialized. Properties declared below this block are
     * still unset while it runs.
     */
    init {
        startCatalogLoop()
        startSyncLoop()
        startNotification()
        startSlotWatch()
    }

    internal val debugRows = HashMap<UUID, String>()

    private val debugDomains = mutableListOf<String>()

    private val _gatewayPrompt = MutableStateFlow<GatewayHolderPrompt?>(null)
    val gatewayPrompt: StateFlow<GatewayHolderPrompt?> = _gatewayPrompt.asStateFlow()

    private val _slotPending = MutableStateFlow<Set<UUID>>(emptySet())
    val slotPending: StateFlow<Set<UUID>> = _slotPending.asStateFlow()

    private val adoptTriedAt = HashMap<UUID, Long>()

    internal val setupVault = KeystoreSetupVault(app)

    private val editors = LinkedHashMap<UUID, EditorSetup>()

    private val sshBusy = AtomicBoolean(false)

}

/**
 * Sent as the app version in license, slot and sync requests and in the catalog client string,
 * "Contour/2.3.28 (android)".
 */
internal const val VERSION = "2.3.28"

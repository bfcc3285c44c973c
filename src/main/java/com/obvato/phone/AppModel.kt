package com.obvato.phone

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.obvato.phone.core.AppLanguage
import com.obvato.phone.core.CertificateFingerprint
import com.obvato.phone.core.ContourConfiguration
import com.obvato.phone.core.DeviceRegistration
import com.obvato.phone.core.DirectEntry
import com.obvato.phone.core.DirectEntryCheck
import com.obvato.phone.core.DirectList
import com.obvato.phone.core.DirectSetCatalogSync
import com.obvato.phone.core.DirectSetRegion
import com.obvato.phone.core.DirectSetStore
import com.obvato.phone.core.DirectSettings
import com.obvato.phone.core.ExitDraft
import com.obvato.phone.core.ExitImport
import com.obvato.phone.core.ExitSecrets
import com.obvato.phone.core.ExitWizardState
import com.obvato.phone.core.GatewayHolderPrompt
import com.obvato.phone.core.GatewayPauseChoice
import com.obvato.phone.core.GatewaySlotException
import com.obvato.phone.core.GatewaySlotId
import com.obvato.phone.core.GatewaySlotState
import com.obvato.phone.core.GatewaySlotTicket
import com.obvato.phone.core.GatewaySlotsTransport
import com.obvato.phone.core.IPv4Address
import com.obvato.phone.core.InternalProfile
import com.obvato.phone.core.InternalSecrets
import com.obvato.phone.core.InternalTunnelConfiguration
import com.obvato.phone.core.L10n
import com.obvato.phone.core.LicenseEngine
import com.obvato.phone.core.LicenseKeyring
import com.obvato.phone.core.LicensePolicy
import com.obvato.phone.core.LicenseReport
import com.obvato.phone.core.LicenseState
import com.obvato.phone.core.LicenseSync
import com.obvato.phone.core.LicenseSyncStatus
import com.obvato.phone.core.OwnDirectSet
import com.obvato.phone.core.ProfileValidator
import com.obvato.phone.core.ServerSyncFiles
import com.obvato.phone.core.TunnelLaunchException
import com.obvato.phone.core.TunnelSettings
import com.obvato.phone.core.TunnelSettingsCache
import com.obvato.phone.core.VpsScriptAssets
import com.obvato.phone.core.WireGuardKeys
import com.obvato.phone.core.effectiveDirectList
import com.obvato.phone.core.foldingLegacyDirectList
import com.obvato.phone.core.tr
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
import com.obvato.phone.tunnel.CombinedLaunch
import com.obvato.phone.tunnel.CombinedTunnelController
import com.obvato.phone.tunnel.FortiVpnService
import com.obvato.phone.tunnel.InternalTunnelController
import com.obvato.phone.tunnel.TunnelController
import com.obvato.phone.tunnel.TunnelPhase
import com.obvato.phone.tunnel.TunnelState
import com.obvato.phone.tunnel.WgNative
import com.obvato.phone.ui.VpsSetupRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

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
        private const val WIZARD_KEY = "wizard"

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
    internal val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate + CrashJournalHandler(this)
    )

    private val store = ProfileStore(File(app.filesDir, "Contour/profiles.json"))

    private val vault = KeystoreSecretsVault(app)

    private val settings = AppSettings(app)

    val sshHostKeys = SshHostKeys(app)

    private val exitSettingsCache = TunnelSettingsCache()

    val tunnel = TunnelController(app, exitSettingsCache::invalidateTunnelSettings)

    private val internalVault = KeystoreInternalVault(app)

    // A VPN revoked by the system clears the saved target, so nothing brings the tunnel back.
    private val internalTunnel = InternalTunnelController(app, tunnel::internalTunnelLog) {
        scope.launch { internalTunnelRevoke() }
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
        tunnel::combinedLog,
        { scope.launch { combinedRevoke() } },
        TunnelSettingsInvalidator(exitSettingsCache),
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
     * The first source that is not off wins whole, in the order combined, internal, outbound, so a
     * gateway-only run shows as active. Before the first combine the value is an empty TunnelState.
     */
    val tunnelState: StateFlow<TunnelState> = combine(
        tunnel.state,
        internalTunnel.state,
        combined.state
    ) { outbound, internalState, gateway ->
        pickTunnelState(outbound, internalState, gateway)
    }.stateIn(scope, SharingStarted.Eagerly, TunnelState())

    private val _languageChoice = MutableStateFlow(LanguageChoice.of(settings.languageChoice))

    val languageChoice: StateFlow<LanguageChoice> = _languageChoice.asStateFlow()

    private val _language = MutableStateFlow(AppLanguage.RU)

    val language: StateFlow<AppLanguage> = _language.asStateFlow()

    private val _headerLines = MutableStateFlow(settings.headerLines)
    /** The user toggle of the two-line profile layout. */
    val headerLines: StateFlow<Boolean> = _headerLines.asStateFlow()

    // One-shot notice for the user.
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

    private val identity = DeviceIdentity(app)

    // Loading is deferred: startLicenseLoops loads the licence off the main thread, and the report
    // stays pending until then.
    val license = LicenseEngine(
        vault = FileLicenseVault(File(app.filesDir, "Contour/license.json")),
        policy = LicensePolicy(
            LicenseKeyring.ofBase64(mapOf("k1" to BuildConfig.LICENSE_PUBLIC_KEY)),
            AndroidHardwareId.current(app)
        ),
        appVersion = VERSION,
        deferLoad = true
    )

    val licenseReport: StateFlow<LicenseReport> = license.report

    /** Null when no backend site is configured: no license HTTP client is created then. */
    val licenseSync = LicenseSync.siteUrl(settings.url())?.let { base ->
        LicenseSync(
            site = base,
            transport = LicenseHttpTransport(base, identity, VERSION),
            store = identity,
            engine = license,
            model = (Build.MANUFACTURER + " " + Build.MODEL).take(100),
            appVersion = VERSION,
            publicKey = identity::licensePublicKey,
            siteByLanguage = LicenseSync.siteUrl(settings.urlEn())?.let { mapOf(AppLanguage.EN to it) } ?: emptyMap(),
            platform = BuildConfig.DEVICE_PLATFORM
        )
    }
    /**
     * Null when the build has no license server, like licenseSync.
     */
    val registration: StateFlow<DeviceRegistration?>? get() = licenseSync?.registration
    val syncStatus: StateFlow<LicenseSyncStatus?>? get() = licenseSync?.status

    /** The paid-gateway slot client; null when no backend site is configured. */
    internal val gatewaySlots = LicenseSync.siteUrl(settings.url())?.let { base ->
        GatewaySlotsHttp(
            site = base,
            key = identity,
            deviceId = { licenseSync?.registration?.value?.deviceId },
            appVersion = VERSION
        )
    }

    // Last licensing message and whether it reports an error.
    internal val _licenseMessage = MutableStateFlow<Pair<String, Boolean>?>(null)

    val licenseMessage: StateFlow<Pair<String, Boolean>?> = _licenseMessage.asStateFlow()

    /**
     * Property initializers and init blocks run in declaration order. This block runs before
     * directStore, catalogSync, syncHost and sync exist, so the loops that need them start in the
     * later init block. English is installed before the language is applied.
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
    val catalogSync: DirectSetCatalogSync? = LicenseSync.siteUrl(settings.url())?.let { base ->
        DirectSetCatalogSync(
            transport = CatalogHttp(base, "Contour/$VERSION (android)"),
            store = directStore,
            keyring = LicenseKeyring.ofBase64(mapOf("k1" to BuildConfig.LICENSE_PUBLIC_KEY)),
            country = { DirectSetRegion.current(*systemLocaleTags().toTypedArray()) }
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

    // Null without a license server.
    val sync: SyncController? = if (licenseSync != null) {
        SyncController(
            scope,
            ServerSyncFiles(
                SyncHttp(LicenseSync.siteUrl(settings.url())!!, identity, { licenseSync.registration.value.deviceId }, VERSION),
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
        registerDebugReceiver()
    }

    // Debug-bridge bookkeeping.
    internal val debugRows = HashMap<UUID, String>()

    private val debugDomains = mutableListOf<String>()

    private val _gatewayPrompt = MutableStateFlow<GatewayHolderPrompt?>(null)
    val gatewayPrompt: StateFlow<GatewayHolderPrompt?> = _gatewayPrompt.asStateFlow()

    /** Шлюзы, для которых сейчас идёт проверка или захват слота. */
    private val _slotPending = MutableStateFlow<Set<UUID>>(emptySet())
    val slotPending: StateFlow<Set<UUID>> = _slotPending.asStateFlow()

    /**
     * Last adoption attempt per profile, kept in memory only. Throttled because the watch fires on
     * every tunnel state tick.
     */
    private val adoptTriedAt = HashMap<UUID, Long>()

    internal val setupVault = KeystoreSetupVault(app)

    /**
     * LinkedHashMap keeps editors in insertion order when iterated.
     */
    private val editors = LinkedHashMap<UUID, EditorSetup>()

    private val sshBusy = AtomicBoolean(false)

    private var wizard: WizardSetup? = null

    // true while requestTarget's loop is applying targets
    internal var converging = false

    private var dirty = false

    // newest requested target; it may change while a previous one is being applied
    private var intended: Target? = null

    /** The profile waiting for the VPN permission grant. */
    private var pendingEnable: UUID? = null

    /** Digest списка прямых маршрутов, с которым запущен туннель; null, если выход не запущен. */
    private var runningDirectDigest: String? = null

    private var setupSave: Job? = null

    private var setupsRestored = false

    /** Whether any tunnel is running, in any state. */
    private val anyRunning get() =
        tunnel.isRunning() || internalTunnel.isRunning() || combined.isRunning()

    internal fun journal(line: String) {
        tunnel.log(line)
    }

    private fun startCatalogLoop() {
        val sync = catalogSync ?: return
        scope.launch(block = CatalogRefreshLoop(sync))
    }

    // Licensing. A running tunnel that loses its licence is torn down at the next check.
    private fun startLicenseLoops() {
        // When not enforced, the check loop and the license sync loop are both skipped.
        if (!license.enforced) return
        // Loading runs on Default, concurrently with the check loop, so early checks may run
        // before it finishes.
        scope.launch(Dispatchers.Default) { license.load() }
        scope.launch {
            while (true) {
                // check() runs on every pass, even with nothing running. Tunnels are torn down
                // only when it returns true while one of them runs.
                if (license.check() && anyRunning) {
                    tunnel.log("\u043b\u0438\u0446\u0435\u043d\u0437\u0438\u044f \u043f\u0435\u0440\u0435\u0441\u0442\u0430\u043b\u0430 \u0434\u0435\u0439\u0441\u0442\u0432\u043e\u0432\u0430\u0442\u044c: ${license.report.value.state.summary}")
                    // Tunnels are stopped before the refusal notice is published.
                    disable()
                    _note.value = license.refusal()
                }
                delay(10_000)
            }
        }
        licenseSync?.let { sync -> scope.launch(block = LicenseRefreshLoop(sync)) }
    }

    /** The URL to open for linking this device, or null. */
    suspend fun loginUrl(): String? {
        val sync = licenseSync ?: return null
        // Cleared first so a stale message from an earlier attempt does not linger.
        _licenseMessage.value = null
        val url = sync.loginUrl()
        // On failure, only a Failed status is shown as an error. Otherwise no message is set.
        if (url == null) {
            (sync.status.value as? LicenseSyncStatus.Failed)?.let {
                _licenseMessage.value = it.message to true
            }
        } else {
            sync.expectChanges()
        }
        return url
    }

    /** Finish linking from the link opened in the browser. */
    fun completeLogin(link: String) {
        val sync = licenseSync ?: return
        // Runs in the app scope, so it outlives the caller.
        scope.launch { completeLoginFlow(sync, link) }
    }

    /**
     * Signs this device out. Returns the error message, or null on success.
     */
    suspend fun signOut(): String? {
        val sync = licenseSync ?: return null
        val problem = sync.signOut()?.let {
            tr("\u0412\u044b\u0439\u0442\u0438 \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c: %s", it)
        }
        // The Boolean is true for an error and false for a confirmation.
        _licenseMessage.value = if (problem != null) {
            problem to true
        } else {
            tr("\u0412\u044b \u0432\u044b\u0448\u043b\u0438 \u0438\u0437 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430") to false
        }
        return problem
    }

    /**
     * Asks the server again, on demand.
     */
    suspend fun refreshLicense() {
        licenseSync?.refresh()
    }

    suspend fun applyLicenseKey(text: String): String? =
        withContext(Dispatchers.Default) { applyLicenseKeyText(text) }

    fun removeLicense() {
        license.remove()
        // Unlike the periodic check, this tears tunnels down immediately.
        if (license.enforced && anyRunning) {
            disable()
            _note.value = license.refusal()
        }
    }

    fun clearLicenseMessage() { _licenseMessage.value = null }

    /** Loads the English catalog: the base one, then the extra keys. */
    private fun loadEnglish() {
        // A missing or malformed asset leaves the English catalog uninstalled instead of failing
        // startup. On duplicate keys the extra file wins.
        runCatching {
            L10n.install(
                readAsset("english.json") + readAsset("english_extra.json")
            )
        }
    }

    private fun readAsset(name: String): Map<String, String> {
        val text = app.assets.open(name).bufferedReader().use { it.readText() }
        // Non-primitive values throw here. loadEnglish catches that.
        return Json.parseToJsonElement(text).jsonObject.mapValues { it.value.jsonPrimitive.content }
    }

    /**
     * Applies the chosen interface language.
     */
    private fun applyLanguage() {
        val language = when (_languageChoice.value) {
            LanguageChoice.EN -> AppLanguage.EN
            // resolve receives null when the configuration has no first locale.
            LanguageChoice.SYSTEM -> AppLanguage.resolve(app.resources.configuration.locales[0]?.language)
            LanguageChoice.RU -> AppLanguage.RU
        }
        L10n.current = language
        _language.value = language
    }

    fun selectLanguage(choice: LanguageChoice) {
        // The choice is persisted before the flows and the current language change.
        settings.setLanguageChoice(choice.raw)
        _languageChoice.value = choice
        applyLanguage()
    }

    /** Toggles the one-line/two-line header. */
    fun setHeaderLines(on: Boolean) {
        settings.setHeaderLines(on)
        _headerLines.value = on
    }

    /** Exit private material, or null when none has been stored. */
    fun secrets(id: UUID): ExitSecrets? = vault.read(id.toString())

    fun draftFor(id: UUID): ExitDraft? {
        val exit = _configuration.value.exit(id) ?: return null
        // Missing secrets yield an empty ExitSecrets, so a draft is still built.
        val secrets = vault.read(id.toString()) ?: ExitSecrets()
        return ExitDraft(
            exit,
            secrets.privateKey,
            secrets.presharedKey,
            synced = sync?.book?.value?.syncsExit(id) ?: false,
        )
    }

    /** Сохраняет профиль и его секреты; секреты кладутся в Keystore ДО записи настроек. */
    fun save(draft: ExitDraft): SaveOutcome {
        val current = _configuration.value
        val profile = draft.assembledProfile
        // The profile's own name is left out, so saving an edit under the same name does not count
        // as a duplicate.
        val otherNames = current.exits.filter { it.id != profile.id }.map { it.displayName }
        val errors = draft.validate(otherNames)
        if (errors.isNotEmpty()) return SaveOutcome.Invalid(errors)
        return try {
            // The secrets are written before the settings. If the vault write throws, the
            // configuration is left as it was and the result is Failed.
            vault.write(profile.id.toString(), draft.assembledSecrets)
            sync?.setExitSynced(profile.id, draft.synced)
            // An edited profile keeps its position in the list. A new profile is added at the end.
            val exits = if (current.exits.any { it.id == profile.id }) {
                current.exits.map { if (it.id == profile.id) profile else it }
            } else {
                current.exits + profile
            }
            update(current.copy(exits = exits))
            // Отредактированный активный обход — переподключить с новыми данными.
            // Бездействующие не трогаем.
            if (isRunning(profile.id)) relaunch()
            SaveOutcome.Saved
        } catch (error: Exception) {
            // Some exceptions have no message, so the class name is used instead to keep the
            // reason from being empty.
            SaveOutcome.Failed(error.message ?: error::class.java.simpleName)
        }
    }

    /** Добавить адреса/сети в свой прямой список (ручной трафик идёт напрямую). */
    fun addDirect(routes: List<String>) {
        if (routes.isEmpty()) return
        val current = _configuration.value
        // distinct keeps the first occurrence, so existing entries keep their order and only new
        // routes are appended.
        val addresses = (current.directList.addresses + routes).distinct()
        val updated = current.copy(directList = DirectList(addresses, current.directList.domains))
        // A null from folding means the unfolded update is saved as is.
        update(updated.foldingLegacyDirectList() ?: updated)
    }

    // Управление из adb:
    // ENABLE --es id <uuid> — включить профиль; DISABLE [--es id <uuid>] — выключить все
    // либо один; STATE — активные и их фазы; DIRECT [--es domain X] — добавить домен
    // в прямой список на лету (без X — сбросить); TAKE --es id <uuid> [--es pause P] —
    // подключить профиль и, дождавшись «окна», выбрать паузу.
    private fun registerDebugReceiver() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // An id that is not a valid UUID becomes null. ENABLE and TAKE then do nothing,
                // and DISABLE turns everything off.
                val id = intent.getStringExtra("id")?.let { runCatching { UUID.fromString(it) }.getOrNull() }
                when (intent.action) {
                    DEBUG_ENABLE -> id?.let { enable(it) }
                    DEBUG_DISABLE ->
                        if (id != null) disableConnection(id) else disable()
                    DEBUG_DIRECT -> debugDirect(intent.getStringExtra("domain"))
                    DEBUG_TAKE -> id?.let {
                        debugTake(it, intent.getStringExtra("pause"))
                    }
                    DEBUG_STATE -> {
                        val state = tunnelState.value
                        val config = _configuration.value
                        // The name comes from an exit first, then from a profile, and falls back
                        // to the raw id.
                        val line = state.activeIds.joinToString(" ") { active ->
                            val name = config.exit(active)?.displayName
                                ?: config.profile(active)?.displayName ?: "$active"
                            "$name=${state.forConnection(active).phase}"
                        }
                        tunnel.log("STATE " + line.ifEmpty { "выключено" })
                    }
                }
            }
        }
        // Exported so the shell can send these broadcasts. A sender must hold DUMP.
        ContextCompat.registerReceiver(
            app, receiver,
            IntentFilter().apply {
                addAction(DEBUG_ENABLE)
                addAction(DEBUG_DISABLE)
                addAction(DEBUG_STATE)
                addAction(DEBUG_DIRECT)
                addAction(DEBUG_TAKE)
            },
            android.Manifest.permission.DUMP,
            null,
            ContextCompat.RECEIVER_EXPORTED,
        )
        // Через секунду после регистрации — следить за состоянием туннеля и ожидающими слотами.
        scope.launch {
            delay(1000)
            combine(tunnelState, slotPending, ::combineState)
                .collect { emitDebugRows(it) }
        }
    }

    // Подключить профиль, дождаться «окна» (до 60 проверок по 250 мс) и выбрать паузу.
    private fun debugTake(id: UUID, pause: String?) {
        // A missing or unknown pause name falls back to TEN_MINUTES.
        val choice = pause?.let { p -> GatewayPauseChoice.entries.firstOrNull { it.name == p } }
            ?: GatewayPauseChoice.TEN_MINUTES
        android.util.Log.d("ContourRow", "TAKE $id, пауза $choice")
        connect(id)
        scope.launch {
            // This waits at most 60 × 250 ms, which is 15 seconds. Only a prompt for this same id
            // counts.
            repeat(60) {
                val prompt = _gatewayPrompt.value
                if (prompt != null && prompt.id == id) {
                    android.util.Log.d(
                        "ContourRow",
                        "ОКНО: ${prompt.profileName} держит «${prompt.holderName}», выбираю $choice",
                    )
                    connectGateway(id, choice)
                    return@launch
                }
                delay(250)
            }
            android.util.Log.d("ContourRow", "окна не было")
        }
    }

    // Отладочные домены прямого списка: добавить домен или (без домена) сбросить все.
    private fun debugDirect(domain: String?) {
        // Domains are kept without duplicates. They live only in memory and are never written to
        // the configuration.
        if (domain == null) debugDomains.clear() else if (domain !in debugDomains) debugDomains.add(domain)
        restartIfDirectChanged()
    }

    /** Список прямой маршрутизации для запуска — с доменами отладки, если добавлены. */
    private fun launchDirectList(config: ContourConfiguration = _configuration.value): DirectList {
        val base = config.effectiveDirectList
        return if (debugDomains.isEmpty()) {
            base
        } else {
            // Debug domains are added only to the list handed to a launch.
            base.copy(domains = base.domains + debugDomains)
        }
    }

    /** Показывать и снимать уведомление при смене состояния туннеля. */
    private fun startNotification() {
        scope.launch {
            // This starts as false, so an inactive first state does not hide a notification that
            // was never shown.
            val shown = Ref.BooleanRef()
            TunnelStateFlow(tunnelState).distinctUntilChangedBy { it.first }
                .collect(NotificationCollector(shown, this@AppModel))
        }
    }

    /** Фоновый цикл синхронизации; без SyncController не запускается. */
    private fun startSyncLoop() {
        val controller = sync ?: return
        // The delay comes first, so no sync runs right at startup.
        scope.launch { runSyncLoop(controller) }
    }

    /** Системные языки пользователя — источник авто-региона. */
    private fun systemLocaleTags(): List<String> {
        val locales = app.resources.configuration.locales
        // The tags keep the user's preference order.
        return (0 until locales.size()).map { locales[it].toLanguageTag() }
    }

    /** Картотека для загрузки: её страна или авто-регион по языку устройства. */
    fun catalogRegion(): String =
        _configuration.value.direct.catalog?.country
            ?: DirectSetRegion.current(*systemLocaleTags().toTypedArray())

    /** Обновить картотеку сайтов, если синхронизация картотеки есть. */
    suspend fun refreshCatalog() {
        catalogSync?.refresh()
    }

    /** Включение/выключение набора маршрутов из каталога. */
    fun setCatalogSet(id: String, enabled: Boolean) = directStore.update {
        // Removing first and then appending keeps the id at most once. Enabling an id that is
        // already on moves it to the end of the list.
        val now = it.enabledCatalogSets.filterNot { setId -> setId == id }
        it.copy(enabledCatalogSets = now + if (enabled) listOf(id) else emptyList())
    }

    fun setOwnSet(id: UUID, enabled: Boolean) = directStore.update { d ->
        d.copy(ownSets = d.ownSets.map { if (it.id == id) it.copy(enabled = enabled) else it })
    }

    fun deleteOwnSet(id: UUID) = directStore.update { d ->
        d.copy(ownSets = d.ownSets.filterNot { it.id == id })
    }

    /** Возвращает текст ошибки валидации или null при успешном сохранении. */
    fun saveOwnSet(set: OwnDirectSet): String? {
        val name = set.name.trim()
        if (name.isEmpty()) return tr("Укажите название набора")
        if (_configuration.value.direct.nameIsTaken(name, set.id))
            return tr("Набор с таким названием уже есть")
        val seen = mutableSetOf<String>()
        val clean = mutableListOf<DirectEntry>()
        for (entry in set.entries) {
            // The first bad entry aborts the save, so nothing is stored. Entries whose normalized
            // value repeats are dropped silently, and the first one's comment is kept.
            when (val r = DirectEntryCheck.check(entry.value)) {
                is DirectEntryCheck.Result.Problem -> return r.message
                is DirectEntryCheck.Result.Ok -> if (seen.add(r.value))
                    clean += DirectEntry(r.value, entry.comment.trim())
            }
        }
        val normalized = set.copy(name = name, entries = clean)
        // A set with a known id replaces the old one in place; otherwise the set is appended.
        directStore.update { d ->
            val i = d.ownSets.indexOfFirst { it.id == normalized.id }
            d.copy(ownSets = if (i >= 0) d.ownSets.toMutableList().also { l ->
                l[i] = normalized
            } else d.ownSets + normalized)
        }
        return null
    }

    fun delete(id: UUID) {
        // Сначала снимаем подключение, потом удаляем ключ и запись.
        if (isRunning(id)) disableConnection(id)
        // The exit is removed from sync before its key and record go away.
        sync?.setExitSynced(id, false)
        // Failing to delete the key is only logged, and the exit is still removed from the
        // configuration.
        runCatching { vault.delete(id.toString()) }.onFailure {
            tunnel.log("ключ выхода не удалён: ${it.message}")
        }
        val current = _configuration.value
        update(current.copy(exits = current.exits.filterNot { it.id == id }))
    }

    private fun update(config: ContourConfiguration) {
        // The configuration is saved before it is published. The restart check then reads the new
        // value, so it must run after the assignment.
        store.save(config)
        _configuration.value = config
        restartIfDirectChanged()
        sync?.reconcile(true)
    }

    /**
     * Если список прямых маршрутов изменился во время работы туннеля — перезапускаем туннель,
     * чтобы изменение подействовало сразу.
     */
    private fun restartIfDirectChanged() {
        if (runningDirectDigest == null) return
        // The tunnel is restarted only if something is running now and the digest of the route
        // list differs from the one it was launched with.
        if (!tunnel.isRunning() && !combined.isRunning()) return
        if (TunnelSettings.directDigest(launchDirectList()) != runningDirectDigest) relaunch()
    }

    /** Подключения, которые туннель держит поднятыми: подключается, подключён или на паузе. */
    private fun runningIds(): Set<UUID> {
        val snap = tunnelState.value
        return snap.activeIds.filter {
            val s = snap.forConnection(it)
            // Disconnected and other phases don't count, even if the id is still in activeIds.
            s.phase == TunnelPhase.CONNECTING || s.phase == TunnelPhase.CONNECTED || s.phase == TunnelPhase.PAUSED
        }.toSet()
    }

    private fun isRunning(id: UUID): Boolean = id in runningIds()

    /** Текущий состав туннеля: намеченная цель, а если её нет — фактически запущенные подключения. */
    private fun currentTarget(): Target {
        // A pending target wins even when it is empty.
        intended?.let { return it }
        val running = runningIds()
        val config = _configuration.value
        // Выход и внутренние сети различаем по конфигурации.
        val exit = running.firstOrNull { config.exit(it) != null }
        val internals = running.filter { config.profile(it) != null }
        return Target(exit, internals)
    }

    /**
     * Включено ли подключение: по намеченной цели, а если её нет — по активным подключениям туннеля.
     */
    fun isOn(id: UUID): Boolean = intended?.contains(id) ?: (id in tunnelState.value.activeIds)

    fun toggle(id: UUID) = when {
        isOn(id) -> disableConnection(id)
        else -> connect(id)
    }

    fun disable() {
        // Освобождаем все слоты до сброса состава.
        slotTickets.keys.toList().forEach { releaseSlot(it) }
        requestTarget(Target())
    }

    /** Отключение одного подключения. */
    fun disableConnection(id: UUID) {
        // The slot is released even if the connection turns out to be inactive.
        releaseSlot(id)
        val current = currentTarget()
        // Отключаем, только если подключение есть в цели или среди активных.
        if (!current.contains(id) && id !in tunnelState.value.activeIds) return
        requestTarget(if (current.exit == id) current.copy(exit = null) else current.copy(internals = current.internals - id))
    }

    /** Перезапуск туннеля с текущим составом. */
    private fun relaunch() {
        val target = currentTarget()
        // An empty set of connections is not relaunched.
        if (!target.isEmpty) requestTarget(target)
    }

    fun enable(id: UUID) {
        tunnel.log("enable $id")
        val config = _configuration.value
        val isExit = config.exit(id) != null
        if (!isExit && config.profile(id) == null) return
        // Сбрасываем прежнее сообщение.
        _note.value = null
        if (!readyToConnect(id)) return
        var target = currentTarget()
        if (isExit) {
            target = target.copy(exit = id)   // новый выход заменяет прежний
        } else if (id !in target.internals) {
            // An id that is already in the set is not counted again, so at most 3 internal
            // networks are kept.
            if (target.internals.size >= MAX_GATEWAYS) {
                _note.value = tr("Одновременно можно подключить не больше %s внутренних сетей: выключите одну из них", MAX_GATEWAYS)
                return
            }
            target = target.copy(internals = target.internals + id)
        }
        // Без WgNative выход и внутренняя сеть вместе не работают: оставляем только новое подключение.
        if (target.exit != null && target.internals.isNotEmpty() && !WgNative.available) {
            target = if (isExit) Target(exit = id) else Target(internals = listOf(id))
            _note.value = tr("Выход и внутренняя сеть вместе в этой сборке недоступны: прежнее подключение выключено")
        }
        requestTarget(target)
    }

    fun restoreTunnel(alwaysOn: Boolean = false) {
        scope.launch {
            // A running loop or an already running tunnel takes precedence over the restored
            // target.
            if (converging || anyRunning) return@launch
            val config = _configuration.value
            val restored = Target.decoded(settings.activeTarget)?.takeIf { !it.isEmpty }
                // always-on VPN falls back to the last nonempty target
                ?: if (alwaysOn) Target.decoded(settings.lastTarget) else null

            // Entries missing from the current configuration are dropped, and at most 3 internals
            // are kept. A target emptied this way is treated as nothing to restore.
            val target = restored?.let {
                Target(
                    exit = it.exit?.takeIf { id -> config.exit(id) != null },
                    internals = it.internals
                        .filter { id -> config.profile(id) != null }
                        .take(MAX_GATEWAYS),
                )
            }
            if (target == null || target.isEmpty) {
                tunnel.log(
                    if (alwaysOn) "постоянный VPN: включать нечего"
                    else "служба VPN перезапущена: туннель был выключен"
                )
                // Nothing to start and nothing running, so the service is not left up without a
                // tunnel.
                if (!anyRunning) FortiVpnService.stop(app)
                return@launch
            }

            tunnel.log(
                if (alwaysOn) "постоянный VPN: поднимаю туннель"
                else "служба VPN перезапущена системой: поднимаю туннель"
            )
            // The licence must be resolved before allowsTunnels is trusted.
            if (license.report.value.pending) {
                withContext(Dispatchers.Default, RestoreTunnelAction(this@AppModel))
            }

        val stale = license.report.value.state
        if (!license.allowsTunnels &&
            (stale == LicenseState.Missing || stale == LicenseState.Stale)
        ) {
            // After a refresh, check runs so that allowsTunnels reflects the synced licence before
            // blocked is decided.
            licenseSync?.let {
                it.refresh()
                license.check()
            }
        }
            val blocked = when {
                !license.allowsTunnels -> license.refusal()
                // runtime grants are revocable at any time: never attempt a VPN
                // start without a current grant
                tunnel.permissionIntent() != null ->
                    tr("Без разрешения на VPN туннель не запустить.")
                else -> null
            }
            if (blocked != null) {
                tunnel.log("туннель не поднят: $blocked")
                _note.value = blocked
                if (!anyRunning) FortiVpnService.stop(app)
                return@launch
            }

            requestTarget(target)
        }
    }

    internal fun revoked() {
        // keep the restore intent while a target is being applied
        if (converging) return
        // Without a stored target, a later restoreTunnel without alwaysOn finds nothing to bring
        // back.
        settings.activeTarget = null
    }

    // While licensing is resolving, a tap waits for it and then retries enabling.
    private fun readyToConnect(id: UUID): Boolean {
        if (license.report.value.pending) {
            scope.launch {
                withContext(Dispatchers.Default) { loadLicenseForConnect() }
                // Enabling is retried once the report is refreshed, going through these checks
                // again.
                enable(id)
            }
            return false
        }
        if (!license.allowsTunnels) {
            val stale = license.report.value.state
            licenseSync?.let { sync ->
                if (stale == LicenseState.Missing || stale == LicenseState.Stale) {
                    scope.launch { refreshAndEnable(sync, id) }
                    return false
                }
            }
            _note.value = license.refusal()
            return false
        }
        // runtime grants are revocable at any time: never attempt a VPN
        // start without a current grant
        if (tunnel.permissionIntent() != null) {
            // Records which id the permission request belongs to.
            pendingEnable = id
            // With the one-slot buffer, tryEmit returns without suspending.
            _permissionRequests.tryEmit(tunnel.permissionIntent()!!)
            return false
        }
        return true
    }

    private fun requestTarget(target: Target) {
        // only one loop runs at a time; a call made meanwhile just updates the target
        // and the running loop picks up the newest one.
        intended = target
        dirty = true
        if (converging) return
        converging = true
        scope.launch {
            try {
                while (dirty) {
                    // Cleared before applying, so a request that arrives during applyTarget sets
                    // it again and the loop runs once more with the newest target.
                    dirty = false
                    val latest = intended ?: break
                    applyTarget(latest)
                }
                intended = null
                converging = false
            } catch (throwable: Throwable) {
                // Reset before rethrowing so a later requestTarget can start a new loop instead of
                // only updating the target.
                intended = null
                converging = false
                throw throwable
            }
        }
    }

    private suspend fun applyTarget(target: Target) {
        // persist the target before starting the tunnels
        settings.activeTarget = target.takeUnless { it.isEmpty }?.encoded()
        // only a nonempty target is remembered as the last one
        if (!target.isEmpty) settings.lastTarget = target.encoded()

        // An empty target stops every controller and forgets the running direct digest.
        if (target.isEmpty) {
            runningDirectDigest = null
            combined.stop()
            internalTunnel.stop()
            tunnel.stop()
            return
        }

        // with the native backend available every target goes through the combined controller
        if (WgNative.available) {
            startCombined(target)
            return
        }

        if (target.internals.isEmpty()) {
            startExit(target.exit!!)
        } else {
            // When internals are present, the exit is not passed to the combined controller.
            startCombined(Target(internals = target.internals))
        }
    }

    private suspend fun startExit(id: UUID) {
        val config = _configuration.value
        val exit = config.exit(id) ?: return
        val secrets = vault.read(id.toString())
        /**
         * An empty private key is refused the same way as no stored secrets.
         */
        if (secrets == null || secrets.privateKey.isEmpty()) {
            _note.value = tr("У этого выхода нет ключа клиента: откройте «Изменить» и создайте ключ.")
            return
        }
        val tunnelSettings = try {
            withContext(Dispatchers.IO) {
                exitSettingsCache.make(exit, secrets, launchDirectList(), ResolveIPv4Exit(this@AppModel))
            }
        } catch (error: TunnelLaunchException) {
            _note.value = error.message
            return
        }
        /**
         * The digest is recorded before the running tunnels are stopped and the new one is
         * started.
         */
        runningDirectDigest = tunnelSettings.directDigest
        combined.stop()
        internalTunnel.stop()
        tunnel.start(tunnelSettings)
    }

    private suspend fun startCombined(target: Target) {
        val config = _configuration.value
        var tunnelSettings: TunnelSettings? = null
        target.exit?.let { id ->
            val exit = config.exit(id) ?: return
            val secrets = vault.read(id.toString())
            if (secrets == null || secrets.privateKey.isEmpty()) {
                _note.value = tr("У выхода «%s» нет ключа клиента: откройте «Изменить» и создайте ключ.", exit.displayName)
                return
            }
            tunnelSettings = try {
                withContext(Dispatchers.IO) {
                    // The direct list is built from the same configuration snapshot the exit was
                    // read from.
                    exitSettingsCache.make(exit, secrets, launchDirectList(config), ResolveIPv4Combined(this@AppModel))
                }
            } catch (error: TunnelLaunchException) {
                _note.value = error.message
                return
            }
        }
        val legs = target.internals.map { id ->
            val profile = config.profile(id) ?: return
            // A missing vault entry and a stored empty password are both treated as having no
            // password.
            val password = internalVault.read(id.toString())?.password.orEmpty()
            if (password.isEmpty()) {
                _note.value = tr("Пароль подключения «%s» не задан: откройте «Изменить» и введите его.", profile.displayName)
                return
            }
            InternalTunnelConfiguration(profile, password)
        }
        // This stays null when the target has no exit leg.
        runningDirectDigest = tunnelSettings?.directDigest
        // Without DNS on the exit, names outside the internal domains resolve through the provider's DNS.
        val withoutDns = tunnelSettings?.takeIf { it.dnsServers.isEmpty() && legs.any { leg -> leg.domains.isNotEmpty() } }
        if (withoutDns != null) {
            tunnel.log("у выхода нет DNS: имена вне доменов шлюзов идут DNS провайдера")
            _note.value = tr("У выхода «%s» не задан DNS: имена, кроме доменов внутренних сетей, будут разрешаться DNS провайдера мимо выхода. Укажите DNS в настройках выхода.", withoutDns.name)
        }
        // The other tunnels go down before the combined one comes up.
        tunnel.stop()
        internalTunnel.stop()
        combined.start(CombinedLaunch(tunnelSettings, legs))
    }

    /** The stored password of an internal profile, or null when none is stored. */
    fun internalPassword(id: UUID): String? = internalVault.read(id.toString())?.password

    /**
     * Whether the profile is managed by synchronization.
     */
    fun internalSynced(id: UUID): Boolean = sync?.book?.value?.syncsProfile(id) == true

    // ---- Профили --------------------------------------------------------

    fun saveInternal(draft: InternalProfile, password: String, synced: Boolean = false): SaveOutcome {
        val current = _configuration.value
        val normalized = ProfileValidator.normalized(draft)
        // A password already in the vault lets validation accept an empty password in the draft.
        val hasStoredPassword = internalVault.read(normalized.id.toString())?.password?.isNotEmpty() == true
        val errors = ProfileValidator.validate(normalized, password, current, hasStoredPassword)
        if (errors.isNotEmpty()) return SaveOutcome.InvalidInternal(errors)

        return try {
            // An empty password keeps the stored one. The vault is written before the
            // configuration, so if the write throws, the profile list stays unchanged.
            if (password.isNotEmpty()) {
                internalVault.write(normalized.id.toString(), InternalSecrets(password))
            }
            sync?.setProfileSynced(normalized.id, synced)
            val newProfiles = if (current.profiles.any { it.id == normalized.id }) {
                current.profiles.map { if (it.id == normalized.id) normalized else it }
            } else {
                current.profiles + normalized
            }
            update(current.copy(profiles = newProfiles))
            // A profile that no longer holds one device gives up its gateway slot.
            if (!normalized.singleDevice) releaseSlot(normalized.id)
            if (isRunning(normalized.id)) relaunch()
            SaveOutcome.Saved
        } catch (error: Exception) {
            SaveOutcome.Failed(error.message ?: error.javaClass.simpleName)
        }
    }

    fun deleteInternal(id: UUID) {
        if (isRunning(id)) disableConnection(id)
        releaseSlot(id) // удаляем — место на шлюзе освобождается сразу
        pauseMarks.clear(id) // и ручная пауза этого шлюза уходит вместе с ним
        sync?.setProfileSynced(id, false)
        // A failed vault delete is only logged; the profile is still removed below.
        runCatching { internalVault.delete(id.toString()) }
                .onFailure { tunnel.log("пароль подключения не удалён: ${it.message}") }
        val current = _configuration.value
        update(current.copy(profiles = current.profiles.filter { it.id != id }))
    }

    fun trustCertificate(id: UUID, fingerprint: String) {
        val current = _configuration.value
        if (current.profile(id) == null) return
        // Nothing happens, and the connection is not enabled, if the fingerprint does not
        // normalize or is already trusted.
        val normalizedFP = CertificateFingerprint.normalized(fingerprint) ?: return
        if (normalizedFP in current.profile(id)!!.trustedCertificates) return
        val newProfiles = current.profiles.map {
            if (it.id == id) it.copy(trustedCertificates = it.trustedCertificates + normalizedFP)
            else it
        }
        update(current.copy(profiles = newProfiles))
        // После доверия сертификата включаем автоматически
        enable(id)
    }

    // ---- Жизненный цикл движка -----------------------------------------

    val thisDeviceTitle: String
        get() = if (app.resources.configuration.smallestScreenWidthDp >= 600) tr("этот планшет")
        else tr("этот телефон")

    /** Подпись устройства для шлюза: имя из настроек, иначе производитель и модель. */
    private fun slotDeviceName(): String {
        val raw = runCatching {
            Settings.Global.getString(app.contentResolver, Settings.Global.DEVICE_NAME)
        }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
        val name = raw ?: "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        // The label is capped at 60 characters.
        return name.take(60)
    }

    private fun connect(id: UUID) {
        val profile = _configuration.value.profile(id)
        val slots = gatewaySlots
        // The slot check runs only when tunnels are licensed and no permission request is pending.
        // Otherwise enable handles the connection directly.
        if (profile != null && profile.singleDevice && slots != null && license.allowsTunnels &&
            tunnel.permissionIntent() == null
        ) {
            if (profile.viaExit && currentTarget().exit == null) {
                enable(id)
                return
            }
            // This stops a second check from starting while one is already running for the same
            // gateway.
            if (id in _slotPending.value) return
            _note.value = null
            _slotPending.update { it + id }
            scope.launch {
                // Сначала узнаём, не занят ли шлюз другим устройством
                val holder = try {
                    otherHolder(slots, id)
                } finally {
                    _slotPending.update { it - id }
                }
                if (holder != null) {
                    _gatewayPrompt.value = GatewayHolderPrompt(
                        id, profile.displayName, holder.name, holder.since
                    )
                    return@launch
                }
                claimAndConnect(id, null)
            }
            return
        }
        enable(id)
    }

    fun connectNow(id: UUID) {
        connect(id)
    }

    fun connectGateway(id: UUID, choice: GatewayPauseChoice) {
        // The holder name is used only if the open prompt belongs to this gateway.
        val holderName = _gatewayPrompt.value?.takeIf { it.id == id }?.holderName
        _gatewayPrompt.value = null
        combined.expectTakeover(id, holderName)
        scope.launch { claimAndConnect(id, choice) }
    }

    fun dismissGatewayPrompt() {
        _gatewayPrompt.value = null
    }

    private suspend fun claimAndConnect(id: UUID, choice: GatewayPauseChoice?) {
        _slotPending.update { it + id }
        // If claimSlot throws, the pending mark is still cleared, but resume and enable are
        // skipped.
        try {
            claimSlot(id, choice)
        } finally {
            _slotPending.update { it - id }
        }
        combined.resumeGateway(id)
        // This avoids enabling a connection that is already on.
        if (!isOn(id)) enable(id)
    }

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
        scope.launch(block = ReleaseSlotAction(slots, ticket))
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
            // Profiles that left the active set no longer need their slot.
            val previous = Ref.ObjectRef<Set<UUID>>().apply { element = emptySet() }
            tunnelState.collect(SlotWatchCollector(this@AppModel, previous, slots))
        }
    }

    internal fun adoptConnected(
        slots: GatewaySlotsTransport,
        state: TunnelState
    ) {
        val config = _configuration.value
        val now = System.currentTimeMillis()
        for (id in state.activeIds) {
            val profile = config.profile(id) ?: continue
            if (!profile.singleDevice) continue
            if (slotTickets.containsKey(id)) continue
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
        if (!isOn(id) || slotTickets.containsKey(id)) return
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

    suspend fun readSharedText(uri: Uri): String? = withContext(Dispatchers.IO) {
        runCatching {
            // Over 64 KiB, a missing stream, or any read error all yield null.
            app.contentResolver.openInputStream(uri)?.use { readLimited(it, MAX_FILE_BYTES)?.toString(Charsets.UTF_8) }
        }.getOrNull()
    }

    fun parseImport(text: String): Result<ExitImport> = runCatching { ExitImport.parse(text) }

    fun generateKey(): String = WireGuardKeys.generatePrivateKey()

    fun wizardSetup(): WizardSetup = wizard ?: run {
        val state = ExitWizardState.new(GenerateKeyAction(this))
            .let { it.copy(draft = it.draft.copy(synced = sync?.enabled == true)) }
        WizardSetup(state, VpsSetupRunner(this), SetupsChangedAction(this)).also {
            wizard = it
        }
    }

    fun closeWizardSetup() {
        wizard = null
        setupsChanged()
    }

    fun editorSetup(draft: ExitDraft, directAdditions: List<String>, openScript: Boolean): EditorSetup =
        editors.getOrPut(draft.profile.id) {
            EditorSetup(draft, directAdditions, openScript, VpsSetupRunner(this), this::editorSetupChanged)
        }

    fun closeEditorSetup(setup: EditorSetup) {
        // Identity check, so closing a stale setup never removes a newer one opened later for the
        // same exit id.
        if (editors[setup.exitId] === setup) editors.remove(setup.exitId)
        setupsChanged()
    }

    suspend fun resumableSetup(): ResumableSetup? {
        // Stored setups are loaded at most once per instance. Setups already open in memory win
        // over stored ones with the same key.
        if (!setupsRestored) {
            setupsRestored = true
            val stored = withContext(Dispatchers.IO) { setupVault.entries() }
            if (wizard == null) stored[WIZARD_KEY]?.let { setup ->
                wizard = WizardSetup(setup.wizardState(), VpsSetupRunner(this), RestoredWizardChanged(this))
            }
            stored.forEach { (key, setup) ->
                if (key.startsWith("editor:") && editors[setup.profile.id] == null) {
                    editors[setup.profile.id] = EditorSetup(
                        setup.draft, setup.directAdditions, setup.showScript,
                        VpsSetupRunner(this), RestoredEditorChanged(this),
                    )
                }
            }
            if (stored.isNotEmpty()) tunnel.log("незаконченная настройка выхода восстановлена")
        }
        wizard?.let { return ResumableSetup.Wizard }
        // The editor added earliest is offered, because LinkedHashMap keeps insertion order and
        // getOrPut never reorders existing entries.
        editors.values.firstOrNull()?.let { return ResumableSetup.Editor(it.draft, it.directAdditions, it.showScript) }
        return null
    }

    /** Saves the open setups after a one-second pause; each call cancels the previous pending save. */
    internal fun setupsChanged() {
        // Debounce: rapid edits collapse into one save of the latest state.
        setupSave?.cancel()
        setupSave = scope.launch {
            delay(SETUP_SAVE_DELAY_MS)
            val snapshot = buildMap<String, StoredExitSetup> {
                wizard?.takeIf { it.worthKeeping }?.let { put(WIZARD_KEY, StoredExitSetup.of(it.state)) }
                editors.values.forEach { setup ->
                    val current = vault.read(setup.exitId.toString())?.privateKey.orEmpty()
                    // An editor is stored only while its draft holds a non-blank private key that
                    // differs from the one already in the vault.
                    if (setup.draft.privateKey.trim().isNotEmpty() && setup.draft.privateKey.trim() != current) {
                        put(StoredExitSetup.editorKey(setup.exitId), StoredExitSetup.of(setup))
                    }
                }
            }
            withContext(Dispatchers.IO, SaveExitRecordsAction(this@AppModel, LinkedHashMap(snapshot)))
        }
    }

    /**
     * Only the caller that flips the flag from false gets true; the rest get false until
     * releaseSsh.
     */
    fun claimSsh(): Boolean = sshBusy.compareAndSet(false, true)

    fun releaseSsh() {
        sshBusy.set(false)
    }

    /**
     * A null exit means only the internal legs are launched.
     */
    private data class Target(val exit: UUID? = null, val internals: List<UUID> = emptyList()) {
        val isEmpty: Boolean get() = exit == null && internals.isEmpty()

        fun contains(id: UUID): Boolean = id == exit || internals.contains(id)

        /**
         * With no exit and internals a and b this gives "exit=;internal=a,b"; the empty exit
         * decodes back to null.
         */
        fun encoded(): String = "exit=${exit ?: ""};internal=${internals.joinToString(",")}"

        companion object {
            /** Parses the "exit=<id>;internal=<id>,<id>" form; ids that don't parse are skipped. */
            fun decoded(text: String?): Target? {
                fun id(value: String): UUID? = runCatching { UUID.fromString(value.trim()) }.getOrNull()

                if (text.isNullOrBlank()) return null
                // A field without '=' gets an empty value; for a repeated key the last one wins.
                val fields = text.split(';').associate { it.substringBefore('=') to it.substringAfter('=', "") }
                return Target(
                    exit = fields["exit"]?.let { id(it) },
                    internals = fields["internal"].orEmpty().split(',').mapNotNull { id(it) },
                )
            }
        }
    }
}

/**
 * Sent as the app version in license, slot and sync requests and in the catalog client string,
 * "Contour/2.3.28 (android)".
 */
internal const val VERSION = BuildConfig.VERSION_NAME

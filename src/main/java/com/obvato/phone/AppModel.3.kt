package com.obvato.phone

import android.app.Application
import android.content.Intent

import com.obvato.phone.core.AppLanguage
import com.obvato.phone.core.ContourConfiguration
import com.obvato.phone.core.DeviceRegistration
import com.obvato.phone.core.DirectSetCatalogSync
import com.obvato.phone.core.ExitDraft
import com.obvato.phone.core.ExitSecrets
import com.obvato.phone.core.L10n
import com.obvato.phone.core.LicenseEngine
import com.obvato.phone.core.LicenseReport
import com.obvato.phone.core.LicenseSync
import com.obvato.phone.core.LicenseSyncStatus
import com.obvato.phone.core.VpsScriptAssets
import com.obvato.phone.core.tr
import com.obvato.phone.data.AppSettings
import com.obvato.phone.data.KeystoreSecretsVault
import com.obvato.phone.data.SshHostKeys
import com.obvato.phone.tunnel.CombinedTunnelController
import com.obvato.phone.tunnel.InternalTunnelController
import com.obvato.phone.tunnel.TunnelController
import com.obvato.phone.tunnel.TunnelState

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** App-wide state and actions. */
class AppModel(application: Application) {

    private val app = application
    internal val scope: CoroutineScope = application.contourScope

    private val vault = KeystoreSecretsVault(application)
    val settings = AppSettings(application)
    val sshHostKeys = SshHostKeys(application)

    val tunnel = TunnelController()
    val internalTunnel = InternalTunnelController()
    val combined = CombinedTunnelController(tunnel, internalTunnel)

    // The exit secrets live in `vault`, not in the configuration.
    private val _configuration = MutableStateFlow(ContourConfiguration())
    val configuration: StateFlow<ContourConfiguration> = _configuration.asStateFlow()

    val tunnelState: StateFlow<TunnelState> = combined.state

    private val _languageChoice = MutableStateFlow(settings.languageChoice)
    val languageChoice: StateFlow<LanguageChoice> = _languageChoice.asStateFlow()

    private val _language = MutableStateFlow(AppLanguage.RU)
    val language: StateFlow<AppLanguage> = _language.asStateFlow()

    private val _headerLines = MutableStateFlow(settings.headerLines)
    val headerLines: StateFlow<Boolean> = _headerLines.asStateFlow()

    // One-shot notice for the user.
    private val _note = MutableStateFlow<String?>(null)
    val note: StateFlow<String?> = _note.asStateFlow()

    val permissionRequests: SharedFlow<Intent> = tunnel.permissionRequests

    /**
     * Assets are read only on first access to scriptAssets.
     */
    private val scriptAssetsDelegate = lazy {
        // Reads a bundled asset as UTF-8 text.
        fun asset(name: String): String = app.assets.open(name).bufferedReader().use { it.readText() }
        VpsScriptAssets(::asset)
    }
    val scriptAssets: VpsScriptAssets get() = scriptAssetsDelegate.value

    val license = LicenseEngine(
        vault = LicenseVault(application),
        verifier = Ed25519Verifier(),
        clock = { System.currentTimeMillis() },
    )
    val licenseReport: StateFlow<LicenseReport> = license.report

    /**
     * Null when the build has no license server. registration and syncStatus are then null as
     * well.
     */
    val licenseSync = BuildConfig.LICENSE_SERVER.takeIf { it.isNotEmpty() }?.let { server ->
        LicenseSync(
            ServerApi(server),
            license,
            DeviceRegistry(
                DeviceKeys(application),
                application.getString(R.string.device_name),
                BuildConfig.VERSION_NAME,
                "phone",
            ),
            BuildConfig.LICENSE_ORGANIZATION.takeIf(String::isNotEmpty)
                ?.let(Fingerprints::fingerprintOf).orEmpty(),
        )
    }
    val registration: StateFlow<DeviceRegistration?>? get() = licenseSync?.registration
    val syncStatus: StateFlow<LicenseSyncStatus?>? get() = licenseSync?.status

    // Last licensing message and whether it reports an error.
    private val _licenseMessage = MutableStateFlow<Pair<String, Boolean>?>(null)
    val licenseMessage: StateFlow<Pair<String, Boolean>?> = _licenseMessage.asStateFlow()

    // Catalog sync. Off when the build has no token.
    private val catalogSync = BuildConfig.CATALOG_SYNC_TOKEN.takeIf(String::isNotEmpty)?.let {
        DirectSetCatalogSync(it)
    }

    // Null without a license server.
    private val sync = licenseSync?.let {
        SyncController(
            push = LicenseSyncPush(it),
            publish = SyncSafetyPublisher(it),
            vault = vault,
            store = SyncStore(application),
            log = { message -> tunnel.log(message) },
        )
    }

    /** Whether any tunnel is running, in any state. */
    private val anyRunning get() =
        tunnel.isRunning() || internalTunnel.isRunning() || combined.isRunning()

    /**
     * Must stay below the property initializers, because the loops read catalogSync and
     * licenseSync. English is installed before the language is applied.
     */
    init {
        loadEnglish()
        applyLanguage()
        startCatalogLoop()
        startLicenseLoops()
    }

    internal fun journal(line: String) {
        tunnel.log(line)
    }

    private fun startCatalogLoop() {
        val sync = catalogSync ?: return
        scope.launch { catalogLoop(sync) }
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
        licenseSync?.let { sync -> scope.launch { licenseSyncLoop(sync) } }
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
        scope.launch { finishLogin(sync, link, this@AppModel) }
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
        withContext(Dispatchers.Default) { applyKey(text, this@AppModel) }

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
        L10n.setCurrent(language)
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
            syncs = sync?.book?.value?.syncsExit(id) ?: false,
        )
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

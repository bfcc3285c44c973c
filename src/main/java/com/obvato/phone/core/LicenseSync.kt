package com.obvato.phone.core

import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * License server ↔ device: registration, signed-ticket refresh, and the sign-in
 * ceremonies.
 */
class LicenseSync(
    /** e.g. https://contour.example (without the trailing slash). */
    val site: String,
    private val transport: LicenseTransport,
    private val store: DeviceRegistrationStore,
    private val engine: LicenseEngine,
    private val model: String,
    private val appVersion: String,
    /** The device's public key, sent Base64-encoded on registration. */
    private val publicKey: () -> ByteArray,
    /** Per-language site origins. Russian and a language without an entry follow [site]. */
    private val siteByLanguage: Map<AppLanguage, String> = emptyMap(),
    /** The in-app language the URL path reads (the site's `<lang>/` prefix). */
    private val language: () -> AppLanguage = { L10n.current },
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
    /** The `platform` sent on registration. */
    private val platform: String = "android",
) {
    /** Until when [refreshIfDue] uses the short interval; set by [expectChanges]. */
    private var attentiveUntil: Long? = null

    /** In memory only: the time of the last refresh attempt. */
    private var lastAttempt: Long? = null

    /** PKCE verifier between `loginUrl()` and `completeLogin`. */
    private var pendingVerifier: String? = null

    /** The current device registration, first loaded from the store. */
    private val _registration = MutableStateFlow(store.load())
    val registration: StateFlow<DeviceRegistration> = _registration.asStateFlow()

    private val _status = MutableStateFlow<LicenseSyncStatus>(LicenseSyncStatus.Idle)
    val status: StateFlow<LicenseSyncStatus> = _status.asStateFlow()

    private val running = Mutex()

    /**
     * Refreshes the ticket if it's enforced, not pending and the interval from
     * [interval] has passed since the last attempt.
     */
    suspend fun refreshIfDue() {
        val report = engine.report.value
        if (!report.enforced || report.pending) return
        val now = clock()
        val attentive = attentiveUntil?.let { now < it } ?: false
        val interval = interval(report, _status.value, attentive, now)
        var basis = lastAttempt
        // With a daily or longer interval, a non-owner ticket issued after the last
        // attempt counts as a recent check.
        if (interval >= TRIAL_INTERVAL) {
            val ownerLess = report.claims?.type != LicenseKind.OWNER
            val stamp = report.claims?.iat
            if (ownerLess && stamp != null && stamp > (basis ?: Long.MIN_VALUE)) basis = stamp
        }
        // Skip while the last check is younger than the interval.
        if (basis != null && now - basis < interval) return
        refresh()
    }

    /** Returns whether a ticket reply was received and accepted. */
    suspend fun refresh(): Boolean {
        if (!running.tryLock()) return false
        try {
            lastAttempt = clock()
            val hardwareId = engine.hardwareId
            if (hardwareId == null) {
                _status.value = LicenseSyncStatus.Failed(tr("Не удалось прочитать идентификатор компьютера"))
                return false
            }
            _status.value = LicenseSyncStatus.Checking
            try {
                val known = _registration.value.deviceId
                // A device the server doesn't know (`unknown_device`) registers again
                // and uses that reply.
                val reply = if (known == null) {
                    register(hardwareId)
                } else try {
                    transport.refresh(LicenseApi.Refresh(hardwareId, appVersion), known)
                } catch (failure: LicenseFailure) {
                    if (failure.code != "unknown_device") throw failure
                    register(hardwareId)
                }
                return accept(reply)
            } catch (failure: LicenseFailure) {
                // `blocked` drops a server-issued ticket; other codes only set the status.
                if (failure.code == "blocked") dropServerLicense()
                _status.value = LicenseSyncStatus.Failed(failure.message ?: failure.code)
                return false
            } catch (e: IOException) {
                _status.value = LicenseSyncStatus.Failed(tr("Сервер лицензий недоступен: %s", e.message ?: e.javaClass.simpleName))
                return false
            }
        } finally {
            running.unlock()
        }
    }

    private suspend fun register(hardwareId: String): LicenseApi.TokenReply {
        val key = Base64.getEncoder().encodeToString(publicKey())
        return transport.register(LicenseApi.Register(hardwareId, key, platform, model, appVersion))
    }

    private suspend fun accept(reply: LicenseApi.TokenReply): Boolean {
        val registration = DeviceRegistration(deviceId = reply.device, account = reply.account)
        _registration.value = registration
        store.save(registration)
        // An installed owner key that the reply doesn't revoke takes precedence over
        // the server token.
        reply.token?.let { token ->
            if (!ownerKeyWins(reply.revoked)) {
                // Installing verifies the token — off the calling thread.
                val rejection = withContext(Dispatchers.Default) { engine.install(token, reply.revoked) }
                if (rejection != null) {
                    _status.value = LicenseSyncStatus.Failed(rejection)
                    return false
                }
            }
        }
        _status.value = LicenseSyncStatus.Ok(clock())
        return true
    }

    /** True when an owner key is in effect and its id isn't in [revoked]. */
    private fun ownerKeyWins(revoked: List<String>): Boolean {
        val report = engine.report.value
        val claims = report.claims ?: return false
        return report.state == LicenseState.Owner &&
            claims.type == LicenseKind.OWNER &&
            !(claims.lid in revoked)
    }

    /** Removes the installed ticket unless it's the owner's key. */
    private fun dropServerLicense() {
        val claims = engine.report.value.claims ?: return
        if (claims.type != LicenseKind.OWNER) engine.remove()
    }

    // Makes `refreshIfDue` use the short interval for the next hour.
    fun expectChanges() {
        attentiveUntil = clock() + ATTENTIVE_WINDOW
    }

    /**
     * Starts a sign-in: registration if needed, a fresh PKCE verifier, the URL to
     * open in the browser. Null without a device id.
     */
    suspend fun loginUrl(): String? {
        if (_registration.value.deviceId == null) refresh()
        val device = _registration.value.deviceId ?: return null
        val verifier = Pkce.makeVerifier()
        pendingVerifier = verifier
        return url("link", mapOf("challenge" to Pkce.challenge(verifier), "device" to device))
    }

    /** Finishes a sign-in from a `contour://auth` link; returns an error message, or null on success. */
    suspend fun completeLogin(link: String): String? {
        val uri = runCatching { URI(link) }.getOrNull()
        val code = uri?.rawQuery
            ?.split("&")?.map { it.split("=", limit = 2) }
            ?.firstOrNull { it[0] == "code" }?.getOrNull(1)
            ?.let { URLDecoder.decode(it, "UTF-8") }
        if (uri == null || uri.scheme != "contour" || uri.host != "auth" || code.isNullOrEmpty()) {
            return tr("Ссылка входа повреждена")
        }
        val verifier = pendingVerifier
        val device = _registration.value.deviceId
        if (verifier == null || device == null) {
            return tr("Вход начат не из этого запуска Контура: нажмите «Войти» ещё раз")
        }
        try {
            val reply = transport.exchange(LicenseApi.Exchange(code, verifier), device)
            pendingVerifier = null
            return if (accept(reply)) null else statusMessage()
        } catch (failure: LicenseFailure) {
            return failure.message
        } catch (e: IOException) {
            return tr("Сервер лицензий недоступен: %s", e.message ?: e.javaClass.simpleName)
        }
    }

    /** Returns an error message, or null on success or without a device id. */
    suspend fun signOut(): String? {
        val device = _registration.value.deviceId ?: return null
        try {
            val reply = transport.logout(device)
            return if (accept(reply)) null else statusMessage()
        } catch (failure: LicenseFailure) {
            return failure.message
        } catch (e: IOException) {
            return tr("Сервер лицензий недоступен: %s", e.message ?: e.javaClass.simpleName)
        }
    }

    private fun statusMessage(): String? =
        (_status.value as? LicenseSyncStatus.Failed)?.message

    /** The purchase page, null until there is a registration. */
    val buyUrl: String?
        get() = _registration.value.deviceId?.let { url("buy", mapOf("device" to it)) }
    val cabinetUrl: String get() = url("cabinet/", emptyMap())
    val supportUrl: String get() = url("cabinet/support/new/", emptyMap())
    val deleteAccountUrl: String get() = url("cabinet/delete/", emptyMap())

    /** Paths are under the site's `<lang>/` prefix. Russian carries no prefix and
     *  always uses [site]. */
    private fun url(path: String, query: Map<String, String>): String {
        val lang = language()
        val prefix = if (lang == AppLanguage.RU) "" else "${lang.code}/"
        val base = (if (lang == AppLanguage.RU) null else siteByLanguage[lang]) ?: site
        val root = base.trimEnd('/')
        val out = StringBuilder("$root/$prefix$path")
        if (query.isNotEmpty()) {
            out.append('?').append(query.toSortedMap().entries.joinToString("&") { (k, v) ->
                "${enc(k)}=${enc(v)}"
            })
        }
        return out.toString()
    }

    private fun enc(value: String): String =
        URLEncoder.encode(value, "UTF-8")

    companion object {
        const val REFRESH_INTERVAL = 604_800L // weekly
        const val RETRY_INTERVAL = 300L // 5 min
        const val TRIAL_INTERVAL = 86_400L // daily
        const val CLOSING_INTERVAL = 3_600L // near the end: hourly
        const val CLOSING_WINDOW = 86_400L
        const val ATTENTIVE_WINDOW = 3_600L // 1 h

        /**
         * The site URL for a host:
         * bare host → `https://`, `localhost`/`127.`/`10.0.2.2` → `http://`;
         * null if empty or containing '/'.
         */
        fun siteUrl(host: String): String? {
            val trimmed = host.trim()
            if (trimmed.isEmpty() || trimmed.contains('/')) return null
            val local = trimmed.startsWith("localhost") || trimmed.startsWith("127.") ||
                trimmed.startsWith("10.0.2.2")
            return if (local) "http://$trimmed" else "https://$trimmed"
        }

        /**
         * The refresh interval for [refreshIfDue]: short when attentive, after a
         * failure or without a usable license; hourly when a ticket is within a day
         * of expiring; daily on a trial; weekly otherwise.
         */
        fun interval(report: LicenseReport, status: LicenseSyncStatus, attentive: Boolean, now: Long): Long {
            if (attentive) return RETRY_INTERVAL
            if (status is LicenseSyncStatus.Failed) return RETRY_INTERVAL
            val closing = report.claims
            val expiresAt = closing?.exp?.takeIf { report.state.allowsTunnels }
            val closingByTime = (closing?.type != LicenseKind.OWNER) && expiresAt?.let { it - now <= CLOSING_WINDOW } == true
            if (closingByTime) return CLOSING_INTERVAL
            return when (val state = report.state) {
                LicenseState.Missing, LicenseState.Stale -> RETRY_INTERVAL
                is LicenseState.Expired, is LicenseState.UpgradeRequired, is LicenseState.Invalid,
                -> CLOSING_INTERVAL
                is LicenseState.Trial -> if (state.until - now <= CLOSING_WINDOW) CLOSING_INTERVAL else TRIAL_INTERVAL
                is LicenseState.Active -> if (state.until - now <= CLOSING_WINDOW) CLOSING_INTERVAL else REFRESH_INTERVAL
                is LicenseState.Perpetual, LicenseState.Owner -> REFRESH_INTERVAL
            }
        }
    }
}

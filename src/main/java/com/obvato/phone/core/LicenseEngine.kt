package com.obvato.phone.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Держатель лицензии: разобранный ключ в памяти, отчёт в [report] и защита от
 * перевода часов назад через последнее наблюдённое время.
 *
 * - Наблюдение времени пересохраняется не чаще, чем раз в [CLOCK_INTERVAL] секунд.
 * - [install] / [remove] применяют изменения сразу, [check] переоценивает
 *   состояние по вызову владельца.
 */
class LicenseEngine(
    private val vault: LicenseVault,
    private val policy: LicensePolicy,
    private val appVersion: String,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
    deferLoad: Boolean = false,
) {
    private val lock = Any()

    // Volatile so that load and check can skip the lock once loading is done. The flag is read
    // again under the lock before anything is applied.
    @Volatile private var loaded = false

    private var token: LicenseToken? = null

    /** Отозванные идентификаторы ключей. */
    private var revoked: Set<String> = emptySet()

    private var licenseClock: StoredLicense.Clock = StoredLicense.Clock()

    private val _report = MutableStateFlow(
        LicenseReport(
            enforced = policy.enforced,
            state = LicenseState.Missing,
            claims = null,
            pending = policy.enforced,
        ),
    )
    val report: StateFlow<LicenseReport> get() = _report.asStateFlow()

    /** Проверяет ли эта сборка лицензию. */
    val enforced: Boolean get() = policy.enforced

    /** Hardware id устройства для экрана лицензии. */
    val hardwareId: String? get() = policy.hardwareId

    init {
        if (!deferLoad) load()
    }

    /**
     * Однократно загрузить ключ, отозванные и часы из [LicenseVault]. Чтение и
     * разбор идут вне [lock], применение — под ним.
     */
    fun load() {
        if (loaded) return
        // Without enforcement the vault is never read, and an empty record is adopted.
        val stored = if (policy.enforced) vault.load() else StoredLicense()
        // Битая запись считается отсутствующей.
        val parsed = stored.token?.let { jws -> runCatching { LicenseToken.parse(jws, policy.keyring) }.getOrNull() }
        synchronized(lock) {
            // Another thread may have adopted between the unlocked check and taking the lock, so
            // the flag is read again here.
            if (!loaded) adopt(stored, parsed)
        }
    }

    /** Внутренняя версия без захвата [lock] — вызывать только внутри `synchronized(lock)`. */
    private fun loadLocked() {
        if (loaded) return

        val stored = if (policy.enforced) vault.load() else StoredLicense()
        // Битая запись считается отсутствующей.
        val loaded = stored.token?.let { jws -> runCatching { LicenseToken.parse(jws, policy.keyring) }.getOrNull() }

        adopt(stored, loaded)
    }

    private fun adopt(stored: StoredLicense, loaded: LicenseToken?) {
        this.loaded = true
        token = loaded
        revoked = stored.revoked.toSet()
        licenseClock = stored.clock
        _report.value = LicenseReport(
            enforced = policy.enforced,
            state = evaluate(token, revoked),
            claims = token?.claims,
        )
    }

    /** Разрешены ли туннели по последнему отчёту. */
    val allowsTunnels: Boolean get() = _report.value.allowsTunnels

    /**
     * Ближайшая граница, после которой отчёт меняется без прихода нового ключа.
     * `null`, если лицензия не проверяется, ещё не загружена, не разрешает туннели
     * или у ключа нет такой границы.
     */
    val deadline: Long?
        get() = synchronized(lock) {
            if (!policy.enforced || !loaded || !allowsTunnels) return@synchronized null
            LicenseEvaluator.nextDeadline(token ?: return@synchronized null)
        }

    /** Причина отказа в туннелях или `null`, если они разрешены. */
    fun refusal(): String? = if (allowsTunnels) null else tr("Нет действующей лицензии: %s. Откройте «Лицензия» в настройках.", _report.value.state.summary)

    /** Оценить [token] по текущему времени и последнему наблюдению. */
    private fun evaluate(token: LicenseToken?, revoked: Set<String>): LicenseState = LicenseEvaluator.evaluate(
        token = token,
        hardwareId = policy.hardwareId,
        appMajor = LicenseEvaluator.major(appVersion),
        now = clock(),
        lastSeen = licenseClock.lastSeen,
        revoked = revoked,
    )

    /** Переоценить состояние; обновляет наблюдение. Возвращает `true`, если лицензия пропала со сменой состояния. */
    fun check(): Boolean {
        // This pre-check runs without the lock; checkLocked repeats it under the lock.
        if (policy.enforced && loaded) return checkLocked()
        return false
    }

    private fun checkLocked(): Boolean = synchronized(lock) {
        if (!policy.enforced || !loaded) return@synchronized false
        // The observation is recorded even when the state below turns out to be unchanged.
        noteClock()
        val state = evaluate(token, revoked)
        val before = _report.value
        if (state == before.state) return@synchronized false
        _report.value = LicenseReport(
            enforced = true,
            state = state,
            claims = token?.claims,
        )
        // True only when tunnels go from allowed to refused, e.g. Active to Expired. Missing to
        // Invalid gives false.
        return@synchronized before.state.allowsTunnels && !state.allowsTunnels
    }

    /**
     * Установить новую лицензию: разобрать, проверить, сохранить в [LicenseVault] и
     * применить. Возвращает текст ошибки или `null` при успехе.
     */
    fun install(text: String, revoked: List<String>): String? {
        if (!policy.enforced) return tr("Эта сборка Контура лицензию не проверяет")
        val parsed = try {
            LicenseToken.parse(text, policy.keyring)
        } catch (error: LicenseTokenException) {
            return error.error.message
        }
        return installLocked(parsed, revoked)
    }

    private fun installLocked(parsed: LicenseToken, revokedKids: List<String>): String? = synchronized(lock) {
        loadLocked()
        // Ключ новее всех прежних поднимает newestIssued, а lastSeen не может
        // оказаться позже его iat.
        var newClock = licenseClock
        // Owner keys never move the clock. Example: newestIssued 1000, lastSeen 1500 and a new iat
        // of 1200 give newestIssued 1200 and lastSeen 1200.
        if (parsed.claims.type != LicenseKind.OWNER && parsed.claims.iat > (newClock.newestIssued ?: Long.MIN_VALUE)) {
            newClock = newClock.copy(newestIssued = parsed.claims.iat)
            newClock.lastSeen.let { seen ->
                if (seen != null && seen > parsed.claims.iat) {
                    newClock = newClock.copy(lastSeen = parsed.claims.iat)
                }
            }
        }
        val previousClock = licenseClock
        // evaluate reads lastSeen from licenseClock, so the new clock is set first and restored on
        // every failure path.
        licenseClock = newClock
        val state = evaluate(parsed, revokedKids.toSet())
        // Only Invalid is rejected. An expired or stale key is still saved and reported.
        if (state is LicenseState.Invalid) {
            licenseClock = previousClock
            return@synchronized state.reason
        }
        try {
            // The key is saved before the in-memory token changes, so a failed save leaves the old
            // license in effect.
            vault.save(StoredLicense(parsed.text, revokedKids, newClock))
        } catch (error: Exception) {
            licenseClock = previousClock
            return@synchronized tr("Не удалось сохранить лицензию: %s", error.message ?: error.javaClass.simpleName)
        }
        token = parsed
        revoked = revokedKids.toSet()
        _report.value = LicenseReport(
            enforced = true,
            state = state,
            claims = parsed.claims,
        )
        null
    }

    /** Удалить лицензию; остаётся состояние Missing. */
    fun remove() = synchronized(lock) {
        // Сначала догрузить сохранённое, чтобы не потерять часы.
        loadLocked()
        // A failed save is ignored and the license is cleared in memory regardless. The clock is
        // kept in the record.
        runCatching { vault.save(StoredLicense(revoked = emptyList(), clock = licenseClock)) }
        token = null
        revoked = emptySet()
        if (policy.enforced) {
            _report.value = LicenseReport(enforced = true, state = LicenseState.Missing, claims = null)
        }
    }

    private fun noteClock() {
        val now = clock()
        val lastSeen = licenseClock.lastSeen
        // Saved at most once per interval: with lastSeen 1000, now 1500 is skipped and 1600 is
        // written. A time earlier than lastSeen is also skipped, so lastSeen never decreases here.
        if (lastSeen != null && now < lastSeen + CLOCK_INTERVAL) return
        licenseClock = licenseClock.copy(lastSeen = now)
        // Write failures are ignored, and the updated observation stays in memory.
        runCatching { vault.save(StoredLicense(token?.text, revoked.toList(), licenseClock)) }
    }

    private companion object {
        /** Как часто пересохранять последнее наблюдённое время, в секундах. */
        const val CLOCK_INTERVAL = 600L // 10 минут
    }
}

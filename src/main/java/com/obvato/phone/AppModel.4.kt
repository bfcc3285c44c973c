package com.obvato.phone

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.obvato.phone.core.ContourConfiguration
import com.obvato.phone.core.DirectList
import com.obvato.phone.core.DirectSetCatalogSync
import com.obvato.phone.core.DirectSetRegion
import com.obvato.phone.core.ExitDraft
import com.obvato.phone.core.GatewayHolderPrompt
import com.obvato.phone.core.GatewayPauseChoice
import com.obvato.phone.core.foldingLegacyDirectList
import com.obvato.phone.core.getEffectiveDirectList
import com.obvato.phone.data.KeystoreSecretsVault
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class AppModel(val app: Application) {

    private val scope: CoroutineScope
    private val vault: KeystoreSecretsVault
    private val _configuration: MutableStateFlow<ContourConfiguration>

    val catalogSync: DirectSetCatalogSync?
    val sync: SyncController?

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

    private val _gatewayPrompt = MutableStateFlow<GatewayHolderPrompt?>(null)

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
                    "com.obvato.phone.debug.ENABLE" -> id?.let { enable(it) }
                    "com.obvato.phone.debug.DISABLE" ->
                        if (id != null) disableConnection(id) else disable()
                    "com.obvato.phone.debug.DIRECT" -> debugDirect(intent.getStringExtra("domain"))
                    "com.obvato.phone.debug.TAKE" -> id?.let {
                        debugTake(it, intent.getStringExtra("pause"))
                    }
                    "com.obvato.phone.debug.STATE" -> {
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
                addAction("com.obvato.phone.debug.ENABLE")
                addAction("com.obvato.phone.debug.DISABLE")
                addAction("com.obvato.phone.debug.STATE")
                addAction("com.obvato.phone.debug.DIRECT")
                addAction("com.obvato.phone.debug.TAKE")
            },
            android.Manifest.permission.DUMP,
            null,
            ContextCompat.RECEIVER_EXPORTED,
        )
        // Через секунду после регистрации — следить за состоянием туннеля и ожидающими слотами.
        scope.launch {
            delay(1000)
            combine(tunnelState, slotPending) { s, p -> s to p }
                .collect {
                    tunnel.log("СОСТОЯНИЕ " + it.second)
                }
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

    private val debugDomains = mutableListOf<String>()

    // Отладочные домены прямого списка: добавить домен или (без домена) сбросить все.
    private fun debugDirect(domain: String?) {
        // Domains are kept without duplicates. They live only in memory and are never written to
        // the configuration.
        if (domain == null) debugDomains.clear() else if (domain !in debugDomains) debugDomains.add(domain)
        restartIfDirectChanged()
    }

    /** Список прямой маршрутизации для запуска — с доменами отладки, если добавлены. */
    private fun launchDirectList(config: ContourConfiguration = _configuration.value): DirectList {
        val base = getEffectiveDirectList(config)
        return if (debugDomains.isEmpty()) {
            base
        } else {
            // Debug domains are added only to the list handed to a launch.
            base.copy(domains = base.domains + debugDomains)
        }
    }

    /** Показывать и снимать уведомление при смене активности туннеля. */
    private fun startNotification() {
        scope.launch {
            // This starts as false, so an inactive first state does not cancel a notification that
            // was never shown.
            var shown = false
            tunnelState.map { it.active to it }.distinctUntilChangedBy { it.first }.collect { (active, _) ->
                if (active == shown) return@collect
                shown = active
                if (active) ContinuityNotification.show(app) else ContinuityNotification.cancel(app)
            }
        }
    }

    /** Фоновый цикл синхронизации; без SyncController не запускается. */
    private fun startSyncLoop() {
        val synced = sync ?: return
        scope.launch {
            while (true) {
                // The delay comes first, so no sync runs right at startup.
                delay(DailySync.delayMillis())
                synced.runDailySync()
            }
        }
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

    companion object {
        /** Читает поток целиком; null, если данных больше, чем [limit] байт. */
        @Throws(IOException::class)
        fun readLimited(stream: InputStream, limit: Int): ByteArray? {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            // The loop stops once the output grows past limit. With limit 10000, reads of 8192 and
            // then 8192 reach 16384 and return null. Exactly limit bytes followed by end of stream
            // still returns the data. Up to limit + 8191 bytes may be read before giving up.
            do {
                val read = stream.read(buffer)
                if (read < 0) return output.toByteArray()
                output.write(buffer, 0, read)
            } while (output.size() <= limit)
            return null
        }
    }

}

package com.obvato.phone

import com.obvato.phone.core.ContourConfiguration
import com.obvato.phone.core.DirectEntry
import com.obvato.phone.core.DirectEntryCheck
import com.obvato.phone.core.GatewaySlotTicket
import com.obvato.phone.core.OwnDirectSet
import com.obvato.phone.core.TunnelSettings
import com.obvato.phone.core.tr
import com.obvato.phone.data.KeystoreSecretsVault
import com.obvato.phone.data.ProfileStore
import com.obvato.phone.tunnel.CombinedTunnelController
import com.obvato.phone.tunnel.TunnelController
import com.obvato.phone.tunnel.TunnelPhase
import com.obvato.phone.tunnel.TunnelState
import com.obvato.phone.tunnel.WgNative
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppModel(
    private val store: ProfileStore,
    private val vault: KeystoreSecretsVault,
    private val tunnel: TunnelController,
    private val slotTickets: ConcurrentHashMap<UUID, GatewaySlotTicket>,
    private val combined: CombinedTunnelController,
    private val _configuration: MutableStateFlow<ContourConfiguration>,
    private val tunnelState: StateFlow<TunnelState>,
    private val _note: MutableStateFlow<String?>,
    private val directStore: DirectStore,
    private val sync: SyncController?,
) {

    /** Намеченная цель, которая ещё не применена к туннелю. */
    private var intended: Target? = null

    companion object {
        /** Читает поток целиком; null, если данных больше [limit] байт. */
        @Throws(IOException::class)
        fun readLimited(stream: InputStream, limit: Int): ByteArray? {
            // Reading stops as soon as more than limit bytes have arrived, so up to limit + 8191
            // bytes may be buffered. With limit 10000, reads of 8192 and 8192 give 16384 bytes and
            // return null. A stream of exactly limit bytes is returned whole, and an empty stream
            // gives an empty array.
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

    /** Digest списка прямых маршрутов, с которым запущен туннель. */
    private var runningDirectDigest: String? = null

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
            if (target.internals.size >= 3) {
                _note.value = tr("Одновременно можно подключить не больше %s внутренних сетей: выключите одну из них", 3)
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
}

package com.obvato.phone

import android.app.Application
import android.os.Build
import android.provider.Settings
import com.obvato.phone.core.CertificateFingerprint
import com.obvato.phone.core.ContourConfiguration
import com.obvato.phone.core.GatewayHolderPrompt
import com.obvato.phone.core.GatewayPauseChoice
import com.obvato.phone.core.InternalProfile
import com.obvato.phone.core.InternalSecrets
import com.obvato.phone.core.LicenseEngine
import com.obvato.phone.core.ProfileValidator
import com.obvato.phone.core.tr
import com.obvato.phone.data.FileGatewayPauseMarks
import com.obvato.phone.data.GatewaySlotsHttp
import com.obvato.phone.data.KeystoreInternalVault
import com.obvato.phone.tunnel.CombinedTunnelController
import com.obvato.phone.tunnel.TunnelController
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class AppModel(private val app: Application) {

    private val scope: CoroutineScope
    private val tunnel: TunnelController
    private val internalVault = KeystoreInternalVault(app)
    private val pauseMarks = FileGatewayPauseMarks(app)
    private val combined: CombinedTunnelController
    private val _configuration: MutableStateFlow<ContourConfiguration>
    private val _note: MutableStateFlow<String?>
    private val license: LicenseEngine
    private val gatewaySlots: GatewaySlotsHttp?
    private val sync: SyncController?

    private val _gatewayPrompt = MutableStateFlow<GatewayHolderPrompt?>(null)
    val gatewayPrompt: StateFlow<GatewayHolderPrompt?> = _gatewayPrompt

    /** Шлюзы, для которых сейчас идёт проверка или захват слота. */
    private val _slotPending = MutableStateFlow<Set<UUID>>(emptySet())
    val slotPending: StateFlow<Set<UUID>> = _slotPending

    companion object {
        /** Читает поток целиком; если данных больше [limit] байт — возвращает null. */
        @Throws(IOException::class)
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

    // ---- Профили --------------------------------------------------------

    fun saveInternal(draft: InternalProfile, password: String, synced: Boolean = false): SaveOutcome {
        val current = _configuration.value
        val normalized = ProfileValidator.normalized(draft)
        // A password already in the vault lets validation accept an empty password in the draft.
        val existingExists = internalVault.read(normalized.id.toString())?.password?.isNotEmpty() == true
        val errors = ProfileValidator.validate(normalized, password, current, existingExists)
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
                        id, profile.displayName, holder.name, holder.sinceSeconds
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

}

package com.obvato.phone

import android.app.Application
import android.content.Intent
import com.obvato.phone.core.ContourConfiguration
import com.obvato.phone.core.LicenseEngine
import com.obvato.phone.core.LicenseState
import com.obvato.phone.core.LicenseSync
import com.obvato.phone.core.tr
import com.obvato.phone.data.AppSettings
import com.obvato.phone.tunnel.CombinedTunnelController
import com.obvato.phone.tunnel.FortiVpnService
import com.obvato.phone.tunnel.InternalTunnelController
import com.obvato.phone.tunnel.TunnelController
import com.obvato.phone.tunnel.WgNative
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppModel(val app: Application) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val settings = AppSettings(app)
    val tunnel = TunnelController(app)
    private val internalTunnel = InternalTunnelController(app)
    private val combined = CombinedTunnelController(app)
    private var runningDirectDigest: String? = null
    // true while requestTarget's loop is applying targets
    private var converging = false

    private val _configuration = MutableStateFlow(ContourConfiguration())
    private val _note = MutableStateFlow<String?>(null)
    private val _permissionRequests = MutableSharedFlow<Intent>(extraBufferCapacity = 1)
    val license = LicenseEngine(app)
    val licenseSync: LicenseSync? = LicenseSync(app, license)
    private var pendingEnable: UUID? = null

    // newest requested target; it may change while a previous one is being applied
    private var intended: Target? = null
    private var dirty = false

    companion object {
        // Reads the whole stream, or returns null once more than limit bytes were read.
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
                        .take(3),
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
                withContext(Dispatchers.Default) { awaitPendingReport() }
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
                withContext(Dispatchers.Default) { refreshReport() }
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
                    scope.launch { syncLicense(sync, id) }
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

}

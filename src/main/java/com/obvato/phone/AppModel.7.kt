package com.obvato.phone

import com.obvato.phone.core.ContourConfiguration
import com.obvato.phone.core.InternalTunnelConfiguration
import com.obvato.phone.core.TunnelLaunchException
import com.obvato.phone.core.TunnelSettings
import com.obvato.phone.core.TunnelSettingsCache
import com.obvato.phone.core.tr
import com.obvato.phone.data.AppSettings
import com.obvato.phone.data.KeystoreInternalVault
import com.obvato.phone.data.KeystoreSecretsVault
import com.obvato.phone.tunnel.CombinedLaunch
import com.obvato.phone.tunnel.CombinedTunnelController
import com.obvato.phone.tunnel.InternalTunnelController
import com.obvato.phone.tunnel.TunnelController
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class AppModel {
    private lateinit var scope: CoroutineScope
    private lateinit var settings: AppSettings
    private lateinit var vault: KeystoreSecretsVault
    private lateinit var tunnel: TunnelController
    private lateinit var exitSettingsCache: TunnelSettingsCache
    /**
     * The direct-list digest of the running exit's tunnel settings; null when no exit is running.
     */
    var runningDirectDigest: String? = null
        private set
    private lateinit var internalTunnel: InternalTunnelController
    private lateinit var internalVault: KeystoreInternalVault
    private lateinit var combined: CombinedTunnelController

    /**
     * Profile synchronization; null when it is not available.
     */
    var sync: SyncController? = null
        private set

    private lateinit var _configuration: MutableStateFlow<ContourConfiguration>
    val configuration: StateFlow<ContourConfiguration> get() = _configuration

    private lateinit var _note: MutableStateFlow<String?>
    val transientNote: StateFlow<String?> get() = _note

    /**
     * With no argument, this uses the configuration current at call time.
     */
    private fun launchDirectList(config: ContourConfiguration = _configuration.value): DirectList =
        launchDirectList(config, buildInfo.applicationId, buildInfo.compatibilityGeneration)

    /**
     * The endpoints of the saved internal networks, the hosts of synced profiles and the subscription hosts:
     * everything the exit has to bypass.
     */
    private fun launchDirectList(
        config: ContourConfiguration,
        applicationId: String,
        generation: Long,
    ): DirectList {
        val local = settings.resolvedEndpoints()
        // Freshly resolved endpoints win over the profile's cached ones; a profile with neither
        // contributes nothing.
        var endpoints = config.internalProfiles.mapNotNull { profile ->
            local[profile.id]?.endpoints ?: profile.cachedEndpoints
        }.flatten()
        // Hosts of synced profiles bypass the exit as well.
        val synced = sync?.endpointHosts().orEmpty()
        if (synced.isNotEmpty()) endpoints = endpoints + synced
        // Subscription hosts of exits and internal profiles bypass the exit too.
        val subscriptions = config.exits.mapNotNull { it.subscriptionUrl.takeIf(String::isNotBlank)?.subscriptionHost() } +
            config.internalProfiles.mapNotNull { it.subscriptionUrl.takeIf(String::isNotBlank)?.subscriptionHost() }
        return DirectList.Domains(
            list = DirectList(endpoints + subscriptions, applicationId, generation),
            profileApplicationIds = config.internalProfiles.mapNotNull { it.applicationId },
        )
    }

    /**
     * A null exit means only the internal legs are launched.
     */
    private class Target(val exit: UUID?, val internals: List<UUID>)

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
                exitSettingsCache.make(exit, secrets, launchDirectList(), { line -> tunnel.log(line) })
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
                    exitSettingsCache.make(exit, secrets, launchDirectList(config), { line -> tunnel.log(line) })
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
}

/*
 * Runs AppModel under Robolectric against a SiteStandIn, and for launches a FortiGatewayStandIn,
 * both on loopback, and checks what each job leaves in profiles.json, the keystore vault,
 * AppSettings, the tunnel state and notifications. setUp fixes the keystore, the device id and the
 * site URL before any model exists, so every model made through model() talks to that site. Each
 * model is recorded, and tearDown disables them all and waits for every tunnel to reach OFF before
 * the servers close. awaitUntil is the one wait used throughout: it pumps the main looper and
 * starts the services the app asks for until a condition holds.
 */
package com.obvato.phone

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ContextWrapper
import android.os.Looper
import android.provider.Settings
import com.obvato.phone.core.ContourConfiguration
import com.obvato.phone.core.InternalProfile
import com.obvato.phone.core.InternalSecrets
import com.obvato.phone.core.L10n
import com.obvato.phone.core.AppLanguage
import com.obvato.phone.core.ProfileField
import com.obvato.phone.core.ServerSyncSetup
import com.obvato.phone.core.tr
import com.obvato.phone.data.AppSettings
import com.obvato.phone.data.KeystoreInternalVault
import com.obvato.phone.data.ProfileStore
import com.obvato.phone.tunnel.FortiVpnService
import com.obvato.phone.tunnel.ShadowVpnBuilder
import com.obvato.phone.tunnel.TunnelPhase
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import stubs.gateway.FortiGatewayStandIn
import stubs.gateway.GatewaySettings
import stubs.gateway.GatewayUser
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.site.SiteStandIn

/** The model's jobs with the stand-in site (and, for a launch, the stand-in gateway) on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowVpnBuilder::class])
class AppModelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val site = SiteStandIn()
    /**
     * Every model from model() lands here, so tearDown can disable it even when the test fails
     * midway.
     */
    private val models = mutableListOf<AppModel>()
    /**
     * Stays null unless storedGatewayProfile started a gateway, so tearDown closes it only then.
     */
    private var gateway: FortiGatewayStandIn? = null
    /**
     * Controllers built by awaitUntil for started services; the revoke test finds the
     * FortiVpnService among them.
     */
    private val services = mutableListOf<ServiceController<out Service>>()

    @Before
    fun setUp() {
        // Installed before anything touches KeystoreInternalVault, which the saving and launch
        // tests read and write.
        AndroidKeyStoreStandIn.install()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5c1e0a9f3b2d4e67")
        // Set before any model is constructed, so each model's licence, sign-in and sync calls go
        // to this site.
        AppSettings(app).setUrl(site.address)
    }

    @After
    fun tearDown() {
        models.forEach { it.disable() }
        // Tunnels must reach OFF before the gateway and site below are closed.
        awaitUntil("every tunnel off") { models.all { it.tunnelState.value.phase == TunnelPhase.OFF } }
        gateway?.close()
        site.close()
    }

    /** A model as ContourApp makes it, on [application]'s files. */
    private fun model(application: Application = app) = AppModel(application).also { models += it }

    /** A second phone: the same process, its own files. */
    private class OtherPhone(base: Application) : Application() {
        init {
            attachBaseContext(object : ContextWrapper(base) {
                // Only the files directory is redirected, to an "other" subfolder, so
                // profiles.json and the like are separate, while the language test shows the kept
                // language choice is still shared.
                override fun getFilesDir() = File(base.filesDir, "other").apply { mkdirs() }
            })
        }
    }

    /**
     * With no fingerprint, listOfNotNull leaves trustedCertificates empty.
     */
    private fun office(host: String = "192.0.2.10", port: Int = 443, fingerprint: String? = null) = InternalProfile(
        name = "office",
        host = host,
        port = port,
        username = "anna",
        trustedCertificates = listOfNotNull(fingerprint),
        addresses = listOf("10.211.0.0/16"),
    )

    /** Runs the main looper, and plays the host's part for the services the app starts, until [done]. */
    private fun awaitUntil(what: String, done: () -> Boolean) {
        // A 20 second deadline; on timeout the failure message carries every model's tunnel log.
        val until = System.currentTimeMillis() + 20_000
        while (!done()) {
            if (System.currentTimeMillis() > until) fail("timed out waiting for $what; journal: ${models.map { it.tunnel.logLines.value }}")
            shadowOf(Looper.getMainLooper()).idle()
            // At most one started service is built per pass, created and given startCommand with
            // flags 0 and start id 1; later ones are picked up on later passes.
            shadowOf(app).nextStartedService?.let { intent ->
                val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
                services += Robolectric.buildService(type, intent).create().startCommand(0, 1)
            }
            // The short sleep leaves time for work off the main thread between checks.
            Thread.sleep(20)
        }
    }

    /** The launch path the licence gate leads to: requestTarget with [internals], after the gate's check. */
    private fun requestTargetBehindGate(model: AppModel, vararg internals: UUID) {
        val targetType = Class.forName("com.obvato.phone.AppModel\$Target")
        val target = targetType.getDeclaredConstructor(UUID::class.java, List::class.java)
            .apply { isAccessible = true }.newInstance(null, internals.toList())
        AppModel::class.java.getDeclaredMethod("requestTarget", targetType)
            .apply { isAccessible = true }.invoke(model, target)
    }

    /** A gateway profile on the stand-in gateway, stored as a phone would have it before the start. */
    private fun storedGatewayProfile(): InternalProfile {
        // One user is registered; the gateway's port and certificate fingerprint go into the
        // stored profile.
        val standIn = FortiGatewayStandIn(GatewaySettings(listOf(GatewayUser("anna", "secret")))).start()
        gateway = standIn
        // The profile editor refuses a loopback host, so the stand-in's profile is stored directly.
        val profile = office("127.0.0.1", standIn.port, standIn.fingerprint)
        // Both calling tests run this before model(), so the profile file and vault entry exist
        // before the model is made.
        ProfileStore(File(app.filesDir, "Contour/profiles.json")).save(ContourConfiguration(profiles = listOf(profile)))
        KeystoreInternalVault(app).write(profile.id.toString(), InternalSecrets("secret"))
        return profile
    }

    @Test
    fun `saving an internal profile writes profiles json and the vault`() {
        val model = model()
        val profile = office()

        assertEquals(SaveOutcome.Saved, model.saveInternal(profile, "secret"))

        // The save is checked in all three places: the file, the vault and the model's live
        // configuration.
        assertEquals(listOf(profile), ProfileStore(File(app.filesDir, "Contour/profiles.json")).load().profiles)
        assertEquals("secret", KeystoreInternalVault(app).read(profile.id.toString())?.password)
        assertEquals(listOf(profile), model.configuration.value.profiles)
    }

    @Test
    fun `an invalid internal profile is refused and nothing is written`() {
        val model = model()
        val profile = office(host = "127.0.0.1")

        // A loopback host and an empty password give exactly two issues, HOST and PASSWORD.
        val outcome = model.saveInternal(profile, "") as SaveOutcome.InvalidInternal

        assertEquals(setOf(ProfileField.HOST, ProfileField.PASSWORD), outcome.issues.map { it.field }.toSet())
        // A refused profile leaves no file, no vault entry and no profile in the model.
        assertFalse(File(app.filesDir, "Contour/profiles.json").exists())
        assertNull(KeystoreInternalVault(app).read(profile.id.toString()))
        assertTrue(model.configuration.value.profiles.isEmpty())
    }

    @Test
    fun `enabling without a licence is refused with the model's note`() {
        val model = model()
        val profile = office()
        model.saveInternal(profile, "secret")

        model.enable(profile.id)

        // The licence is loaded, then refreshed from the site, which issues none.
        awaitUntil("the refusal") { model.note.value != null }
        assertEquals(model.license.refusal(), model.note.value)
        assertFalse(model.license.allowsTunnels)
        // A refusal saves no active target and starts no tunnel.
        assertNull(AppSettings(app).activeTarget)
        assertEquals(TunnelPhase.OFF, model.tunnelState.value.phase)
    }

    @Test
    fun `a launch begun behind the licence gate reaches the combined controller and shows the gateway as active`() {
        val profile = storedGatewayProfile()
        val model = model()

        requestTargetBehindGate(model, profile.id)

        awaitUntil("CONNECTED, log: ${model.tunnel.logLines.value}") { model.tunnelState.value.phase == TunnelPhase.CONNECTED }
        assertEquals(setOf(profile.id), model.tunnelState.value.activeIds)
        assertTrue(model.isOn(profile.id))
        // The saved target names no exit and this one internal profile.
        assertEquals("exit=;internal=${profile.id}", AppSettings(app).activeTarget)
        // Exactly one tunnel is open at the gateway, so the launch did not connect twice.
        assertEquals(1, gateway!!.openTunnels().size)
        // The ongoing notification names the gateway.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        awaitUntil("the notification") {
            notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == tr("Подключено") }
        }
        // The ongoing notification is the only one, titled with the profile's name.
        assertEquals("office", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun `a VPN revoked by the system clears the saved target and keeps the last one`() {
        val profile = storedGatewayProfile()
        val model = model()
        requestTargetBehindGate(model, profile.id)
        awaitUntil("CONNECTED") { model.tunnelState.value.phase == TunnelPhase.CONNECTED }

        (services.single { it.get() is FortiVpnService }.get() as FortiVpnService).onRevoke()

        awaitUntil("the saved target to clear") { AppSettings(app).activeTarget == null }
        // The revoke clears activeTarget but keeps the same target string in lastTarget.
        assertEquals("exit=;internal=${profile.id}", AppSettings(app).lastTarget)
    }

    /** Signs [model] in through the stand-in's sign-in page, as the browser and the app link would. */
    private fun signIn(model: AppModel) {
        val page = URL(runBlocking { model.loginUrl() }!!).openConnection() as HttpURLConnection
        // Redirects are off so the Location header can be handed to completeLogin instead of being
        // followed.
        page.instanceFollowRedirects = false
        model.completeLogin(page.getHeaderField("Location"))
        awaitUntil("the sign-in") { model.licenseMessage.value != null }
        // A sign-in counts as done only when the message's flag is false.
        assertEquals(false, model.licenseMessage.value?.second)
    }

    @Test
    fun `sync enables, uploads, and comes down on a second phone with the recovery code`() {
        val first = model()
        val profile = office()
        first.saveInternal(profile, "secret")
        signIn(first)
        val sync = first.sync!!

        // The first phone to enable sync receives a recovery code, which recoveryCode() then
        // returns.
        val code = (runBlocking { sync.enable() } as ServerSyncSetup.Enabled).recoveryCode!!
        assertTrue(sync.enabled)
        assertEquals(code, sync.recoveryCode())

        val second = model(OtherPhone(app))
        signIn(second)
        val other = second.sync!!
        // The second phone must supply the code; a wrong one fails and leaves sync disabled.
        assertEquals(ServerSyncSetup.NeedsRecoveryCode, runBlocking { other.enable() })
        assertTrue(runBlocking { other.acceptRecoveryCode("not a code") } is ServerSyncSetup.Failed)
        assertFalse(other.enabled)

        // The right code enables sync and returns no new code.
        assertEquals(ServerSyncSetup.Enabled(null), runBlocking { other.acceptRecoveryCode(code) })

        // The reconcile that follows brings the profile and its password to the second phone.
        assertEquals(listOf("office"), second.configuration.value.profiles.map { it.name })
        assertEquals("secret", second.internalPassword(profile.id))
        assertTrue(second.internalSynced(profile.id))
    }

    @Test
    fun `language selection switches L10n and is kept`() {
        val model = model()

        model.selectLanguage(LanguageChoice.RU)
        assertEquals(AppLanguage.RU, L10n.current)
        // Under Russian, tr returns the key itself.
        assertEquals("Подключения", tr("Подключения"))

        model.selectLanguage(LanguageChoice.EN)
        assertEquals(AppLanguage.EN, L10n.current)
        assertEquals(AppLanguage.EN, model.language.value)
        assertEquals("Connections", tr("Подключения"))
        // A key missing from the English table falls back to the Russian text.
        assertEquals("Нет такого ключа", tr("Нет такого ключа"))
        // A fresh model on another files directory still reads the English choice, so the choice
        // is kept outside the files directory.
        assertEquals(LanguageChoice.EN, model(OtherPhone(app)).languageChoice.value)
    }
}

/*
 * Runs the app's HTTP clients for licensing, gateway slots, cloud sync files and the direct-set
 * catalog under Robolectric, against a SiteStandIn server. JUnit makes a fresh instance per test,
 * so each test gets its own server, which is closed afterwards. Each Phone builds its own file
 * directory, device identity, licence engine and LicenseSync on one shared base URL. The slot and
 * sync clients read the device id from the licence registration, so a phone signs in or refreshes
 * before they act for it. setUp installs the keystore provider and fixes ANDROID_ID before any
 * Phone exists.
 */
package com.obvato.phone.data

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.provider.Settings
import com.obvato.phone.BuildConfig
import com.obvato.phone.core.DirectSetCatalogStatus
import com.obvato.phone.core.DirectSetCatalogSync
import com.obvato.phone.core.DirectSetStore
import com.obvato.phone.core.DirectSettings
import com.obvato.phone.core.GatewayPauseChoice
import com.obvato.phone.core.GatewaySlotException
import com.obvato.phone.core.GatewaySlotOp
import com.obvato.phone.core.LicenseEngine
import com.obvato.phone.core.LicenseKeyring
import com.obvato.phone.core.LicensePolicy
import com.obvato.phone.core.LicenseState
import com.obvato.phone.core.LicenseSync
import com.obvato.phone.core.LicenseSyncStatus
import com.obvato.phone.core.ServerSyncFiles
import com.obvato.phone.core.ServerSyncSetup
import com.obvato.phone.core.SyncDirectRecord
import com.obvato.phone.core.SyncDocument
import com.obvato.phone.core.SyncFileState
import com.obvato.phone.core.SyncServerException
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.site.SiteStandIn

/** data/'s site clients, driven through core's flows against the stand-in site on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SiteClientsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Each test gets a new server instance; tearDown closes it.
     */
    private val site = SiteStandIn()
    private val version = BuildConfig.VERSION_NAME

    /** The site address as the app makes it from its setting, pointed at the stand-in. */
    private val base: String by lazy {
        // The address goes through AppSettings and LicenseSync.siteUrl as the app's own setting
        // would. The !! fails the test if siteUrl rejects it. Because the value is lazy, this runs
        // on first use, after setUp.
        AppSettings(app).setUrl(site.address)
        LicenseSync.siteUrl(AppSettings(app).url())!!
    }

    /** One phone: its own files, device identity, enforced licence engine and licence sync. */
    private inner class Phone(name: String) {
        /**
         * Overriding getFilesDir gives each phone a subfolder named after it, so two phones in one
         * test keep separate identity, licence and key files under one Application.
         */
        val context: Context = object : ContextWrapper(app) {
            override fun getFilesDir() = File(app.filesDir, name)
        }
        val identity = DeviceIdentity(context)
        val engine = LicenseEngine(
            FileLicenseVault(File(context.filesDir, "Contour/license.json")),
            LicensePolicy(LicenseKeyring.ofBase64(mapOf("k1" to BuildConfig.LICENSE_PUBLIC_KEY)), AndroidHardwareId.current(context)),
            version,
        )
        /**
         * The same base URL, identity and version feed both the transport and the sync, and the
         * identity's publicKey is passed as a function reference.
         */
        val license = LicenseSync(base, LicenseHttpTransport(base, identity, version), identity, engine, name, version, identity::publicKey)
        /**
         * Reads the registration on every call, so the slot and sync clients see the id set by
         * signIn rather than a value captured at construction.
         */
        val deviceId = { license.registration.value.deviceId }
        val slots = GatewaySlotsHttp(base, identity, deviceId, version)
        val files = ServerSyncFiles(SyncHttp(base, identity, deviceId, version), KeystoreSyncKeyStore(context))

        /** Opens the sign-in link as a browser would and hands the app link it returns back. */
        suspend fun signIn() {
            val page = URL(license.loginUrl()!!).openConnection() as HttpURLConnection
            // Redirects are not followed, so the Location header, the app link, can be handed to
            // completeLogin; null from it means success.
            page.instanceFollowRedirects = false
            assertNull(license.completeLogin(page.getHeaderField("Location")))
        }
    }

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // Set before any Phone is built, so every phone in a test sees the same Android id.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5c1e0a9f3b2d4e67")
    }

    @After
    fun tearDown() = site.close()

    @Test
    fun `a phone registers its key and signs in with the code the site returns`() = runBlocking<Unit> {
        val phone = Phone("a")
        phone.signIn()
        val registration = phone.license.registration.value
        // The site links every signed-in phone to the account "user".
        assertEquals("user", registration.account)
        // The registration outlives the process.
        assertEquals(registration, DeviceIdentity(phone.context).load())
    }

    @Test
    fun `a licence refresh gets no licence and the report keeps tunnels closed`() = runBlocking<Unit> {
        val phone = Phone("a")
        // The first refresh registers the device and returns true. The second returns false, with
        // the site's message as a Failed status, and the engine still reports Missing with tunnels
        // closed.
        assertTrue(phone.license.refresh()) // registers; the reply carries no token
        assertFalse(phone.license.refresh())
        assertEquals(LicenseSyncStatus.Failed("The stand-in site issues no licences"), phone.license.status.value)
        val report = phone.engine.report.value
        assertEquals(LicenseState.Missing, report.state)
        assertFalse(report.allowsTunnels)
    }

    /**
     * Only the direct record's domain varies, so documents written by different phones compare
     * equal exactly when their domains match.
     */
    private fun document(domain: String) =
        SyncDocument(emptyList(), emptyList(), SyncDirectRecord(1, 1_700_000_000, "phone", domains = listOf(domain)))

    @Test
    fun `the profile goes up, comes down on a second phone by the recovery code, and a stale write conflicts`() = runBlocking<Unit> {
        val a = Phone("a").apply { signIn() }
        val b = Phone("b").apply { signIn() }
        // On a fresh account prepare enables sync and returns a recovery code, and read sees
        // Missing until the first write.
        val code = (a.files.prepare() as ServerSyncSetup.Enabled).recoveryCode!!
        assertEquals(SyncFileState.Missing, a.files.read())
        a.files.write(document("first.example"))

        // B on the same account must give the code; accepting it enables sync without issuing a
        // new code.
        assertEquals(ServerSyncSetup.NeedsRecoveryCode, b.files.prepare())
        assertEquals(ServerSyncSetup.Enabled(null), b.files.accept(code))
        assertEquals(document("first.example"), (b.files.read() as SyncFileState.Document).document)

        a.files.write(document("second.example"))
        // A's second write moves the file to revision 2 while B last read the first, so the site
        // refuses B's write with Conflict carrying the current revision.
        val conflict = assertThrows(SyncServerException.Conflict::class.java) {
            runBlocking { b.files.write(document("third.example")) }
        }
        assertEquals(2, conflict.revision)
    }

    @Test
    fun `a claimed slot shows its holder to a second phone until released`() = runBlocking<Unit> {
        val a = Phone("a").apply { signIn() }
        val b = Phone("b").apply { signIn() }
        // claim returns the slot and a token for later holds; null asks for no pause.
        val (claimed, token) = a.slots.claim("gw-1", "Phone A", null)
        assertTrue(claimed.heldByMe)

        // B sees A as the other holder, identified by A's registered device id and the name A
        // gave.
        val holder = b.slots.slots().single().otherHolder!!
        assertEquals(a.deviceId(), holder.device)
        assertEquals("Phone A", holder.name)
        assertTrue(holder.alive)

        // RELEASE returns a slot with no holder, the slot list empties, and the token stops
        // working, so a later CHECK throws UnknownToken.
        assertNull(a.slots.hold(token, GatewaySlotOp.RELEASE).holder)
        assertEquals(emptyList<Any>(), b.slots.slots())
        assertThrows(GatewaySlotException.UnknownToken::class.java) {
            runBlocking { a.slots.hold(token, GatewaySlotOp.CHECK) }
        }
    }

    @Test
    fun `a takeover with a pause reaches the displaced phone as its engine pause`() = runBlocking<Unit> {
        val a = Phone("a").apply { signIn() }
        val b = Phone("b").apply { signIn() }
        val (_, token) = a.slots.claim("gw-1", "Phone A", null)
        // B takes over with a ten-minute pause, which A learns on its next CHECK.
        b.slots.claim("gw-1", "Phone B", GatewayPauseChoice.TEN_MINUTES)

        val now = System.currentTimeMillis()
        val pause = a.slots.hold(token, GatewaySlotOp.CHECK).enginePause(now)!!
        assertEquals("Phone B", pause.holder)
        assertFalse(pause.manual)
        // Ten minutes is 600_000 ms; the lower bound allows up to 10 s between the takeover and
        // the now taken above.
        assertTrue(pause.untilMs!! in now + 590_000..now + 600_000)
    }

    @Test
    fun `a phone not signed in is told so, before or by the site`() = runBlocking<Unit> {
        val phone = Phone("a")
        // Before any registration the client throws SignedOut, and sync reads report SignedOut
        // too. After a refresh registers the phone with no account, the same results come from the
        // site.
        assertThrows(GatewaySlotException.SignedOut::class.java) { runBlocking { phone.slots.slots() } }
        assertEquals(SyncFileState.SignedOut, phone.files.read())
        phone.license.refresh() // registered, but no account linked
        assertThrows(GatewaySlotException.SignedOut::class.java) { runBlocking { phone.slots.slots() } }
        assertEquals(SyncFileState.SignedOut, phone.files.read())
    }

    @Test
    fun `a catalog fetch fails cleanly when the site holds none`() = runBlocking<Unit> {
        var settings = DirectSettings()
        // An in-memory store over a local var, so the test can check afterwards that no catalog
        // was written.
        val store = object : DirectSetStore {
            override val settings get() = settings
            override fun update(change: (DirectSettings) -> DirectSettings) {
                settings = change(settings)
            }
        }
        val keyring = LicenseKeyring.ofBase64(mapOf("k1" to BuildConfig.LICENSE_PUBLIC_KEY))
        // The country supplier always answers DE, which the failure message echoes.
        val catalog = DirectSetCatalogSync(CatalogHttp(base, "Contour/$version (android)"), store, keyring, { "DE" })
        assertFalse(catalog.refresh())
        val status = catalog.status.value as DirectSetCatalogStatus.Failed
        assertEquals("The stand-in site holds no signed direct-set catalog for DE", status.message)
        // A failed refresh leaves the stored catalog untouched.
        assertNull(settings.catalog)
    }
}

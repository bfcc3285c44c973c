package com.obvato.phone.ui.license

import android.app.Application
import android.content.ClipboardManager
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.obvato.phone.AppModel
import com.obvato.phone.ContourApp
import com.obvato.phone.MainActivity
import com.obvato.phone.core.HardwareId
import com.obvato.phone.core.InternalProfile
import com.obvato.phone.core.LicenseState
import com.obvato.phone.core.LicenseTokenError
import com.obvato.phone.core.ServerSyncSetup
import com.obvato.phone.core.SyncKey
import com.obvato.phone.core.SyncRecoveryCode
import com.obvato.phone.core.SyncServerText
import com.obvato.phone.ui.root.StandInHost
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The licence, sync, language and diagnostics screens, reached from the Settings tab, against a stand-in site. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-rRU-h891dp", shadows = [StandInHost::class], instrumentedPackages = ["com.obvato.phone.ContourApp"])
class LicenseScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: ContourApp = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use reads app.model afresh rather than keeping one instance.
     */
    private val model get() = app.model

    /**
     * Kept so that tearDown can drive each activity through pause, stop and destroy, in that
     * lifecycle order.
     */
    private val activities = mutableListOf<ActivityController<MainActivity>>()

    /** The activities close, so that their compositions leave no work behind, and the site stops. */
    @After
    fun tearDown() {
        activities.forEach { it.pause().stop().destroy() }
        // The site is closed only after every activity has been destroyed.
        StandInHost.site.close()
    }

    /** A second phone: the same process, its own files. */
    private class OtherPhone(base: Application) : Application() {
        init {
            // The wrapper overrides only getFilesDir, so files asked for through it go to the
            // "other" subdirectory of the app's files directory, made by mkdirs on each call;
            // every other call reaches base.
            attachBaseContext(object : ContextWrapper(base) {
                override fun getFilesDir() = File(base.filesDir, "other").apply { mkdirs() }
            })
        }
    }

    /** Starts the app and opens [row] on the Settings tab. */
    private fun open(row: String): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also {
            // Added before the clicks, so a click that fails still leaves the activity for
            // tearDown to destroy.
            activities += it
            compose.onNodeWithText("Настройки").performClick()
            compose.onNodeWithText(row).performClick()
        }

    /**
     * Counting matches through onAllNodesWithText does not throw while no node, or several, show
     * the text; waitUntil gives up after 10 000 ms.
     */
    private fun await(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The browser's part: the stand-in's sign-in page answers with the app's contour://auth link. */
    private fun signInPage(url: String): String = (URL(url).openConnection() as HttpURLConnection).run {
        // With redirects off, the 3xx answer itself comes back, so its Location header is the app
        // link and not a page it points to.
        instanceFollowRedirects = false
        getHeaderField("Location")
    }

    /** The address the app last opened in the browser. */
    private fun openedUrl(): String {
        var url: String? = null
        compose.waitUntil(10_000) {
            // Polls the application's queue of started intents until it runs dry or yields an
            // ACTION_VIEW one; any other intents polled on the way are dropped. The result is kept
            // in url so the lambda can return a Boolean.
            url = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }?.dataString
            url != null
        }
        // waitUntil returns only after the lambda saw a URL and throws on timeout, so url is set
        // here.
        return url!!
    }

    /** Runs the main looper until [done]. */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Unlike await, this loop idles the main looper itself between 20 ms sleeps and
            // watches model state rather than the screen; check throws IllegalStateException once
            // 10 s pass.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun signIn(phone: AppModel) {
        // Works for any AppModel, including a second phone: the site's link goes straight to
        // completeLogin with no activity involved.
        phone.completeLogin(signInPage(runBlocking { phone.loginUrl() }!!))
        // Assumes registration is non-null; the sign-in counts as done once its value carries an
        // account.
        until("the sign-in") { phone.registration!!.value?.account != null }
    }

    @Test
    fun licenseScreenShowsTheUnlicensedStateAndTheHardwareId() {
        open("Лицензия")
        compose.onNodeWithText("Лицензия не активна").assertIsDisplayed()
        compose.onNodeWithText("Нет лицензии").assertIsDisplayed()
        compose.onNodeWithText("Подробнее").performClick()
        // The expected text is built as the screen shows it: the hash of StandInHost's Android ID
        // cut to 16 characters, then an ellipsis.
        compose.onNodeWithText(HardwareId.hash(StandInHost.ANDROID_ID)!!.take(16) + "…").assertIsDisplayed()
    }

    @Test
    fun checkAsksTheSiteAndShowsItsRefusal() {
        open("Лицензия")
        // A few seconds in, the start registers the phone with the site.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // idleFor moves the looper clock past the start's delay; until then keeps idling until the
        // registration has a deviceId.
        until("the registration") { model.registration!!.value?.deviceId != null }
        compose.onNodeWithText("Подробнее").performClick()
        compose.onNodeWithText("Проверить сейчас").performClick()
        await("The stand-in site issues no licences")
        // The refusal is shown, yet the state stays Missing: no licence came from the check.
        assertEquals(LicenseState.Missing, model.licenseReport.value.state)
    }

    @Test
    fun signOutAsksFirstAndItsMessageHides() {
        signIn(model)
        open("Лицензия")
        compose.onNodeWithText("user").assertIsDisplayed()
        compose.onNodeWithText("Выйти").performClick()
        // With the dialog open, two nodes read "Выйти"; requiring a dialog ancestor picks the
        // confirming button.
        compose.onNode(hasText("Выйти") and hasAnyAncestor(isDialog())).performClick()
        await("Вы вышли из аккаунта")
        assertNull(model.registration!!.value?.account)
        compose.onNodeWithText("Скрыть").performClick()
        compose.onNodeWithText("Вы вышли из аккаунта").assertDoesNotExist()
    }

    @Test
    fun malformedManualKeyIsRefusedWithItsMessage() {
        open("Лицензия")
        compose.onNodeWithText("Ввести ключ").performClick()
        compose.onNodeWithText("Вставьте ключ").performTextInput("not-a-licence-key")
        compose.onNodeWithText("Применить").performClick()
        // The expected text is taken from LicenseTokenError.Malformed, so the test follows that
        // message.
        await(LicenseTokenError.Malformed.message)
        assertEquals(LicenseState.Missing, model.licenseReport.value.state)
    }

    @Test
    fun turningSyncOnSignsInThroughTheSiteAndShowsTheRecoveryCode() {
        val activity = open("Синхронизация")
        compose.onNodeWithText("Сайт Контура").performClick()
        // Not signed in: the site refuses and the screen offers the sign-in in the browser.
        await("Войти в аккаунт…")
        compose.onNodeWithText("Войти в аккаунт…").performClick()
        // openedUrl yields the login address the screen sent to the browser; its link is delivered
        // to the running activity through newIntent, as a browser returning to the app would.
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(signInPage(openedUrl()))))
        until("the sign-in") { model.registration!!.value?.account != null }

        // The same tap, repeated now that the account exists, turns sync on.
        compose.onNodeWithText("Сайт Контура").performClick()
        await("Код восстановления")
        assertTrue(model.sync!!.enabled)
        compose.onNodeWithText(model.sync!!.recoveryCode()!!).assertIsDisplayed()
    }

    @Test
    fun secondPhoneJoinsWithTheRecoveryCodeAfterAWrongOneIsRefused() {
        // first has its own files, signs in, and enables sync directly; the cast throws if enable
        // returns any other outcome.
        val first = AppModel(OtherPhone(app))
        signIn(first)
        val code = (runBlocking { first.sync!!.enable() } as ServerSyncSetup.Enabled).recoveryCode!!
        signIn(model)

        open("Синхронизация")
        compose.onNodeWithText("Сайт Контура").performClick()
        await("Подключить устройство")
        // A freshly generated key is well formed but is not the first phone's, so the site must
        // refuse it with SyncServerText.wrongCode while sync stays off.
        compose.onNodeWithText("Код восстановления").performTextInput(SyncRecoveryCode.encode(SyncKey.generate()))
        compose.onNodeWithText("Подключить").performClick()
        await(SyncServerText.wrongCode)
        assertFalse(model.sync!!.enabled)

        // Replacement clears the wrong code; performTextInput would append to it.
        compose.onNodeWithText("Код восстановления").performTextReplacement(code)
        compose.onNodeWithText("Подключить").performClick()
        // The button is enabled once the join is over.
        until("sync on") { model.sync!!.enabled && !model.sync!!.busy.value }
        compose.onNodeWithText("Показать код восстановления…").performClick()
        // The code shown after joining must equal the one the first phone received.
        compose.onNodeWithText(code).assertIsDisplayed()
    }

    @Test
    fun choosingEnglishSwitchesTheLabels() {
        open("Язык")
        compose.onNodeWithText("English").performClick()
        // The same open screen now shows its labels in English.
        compose.onNodeWithText("Language").assertIsDisplayed()
        compose.onNodeWithText("As in the system").assertIsDisplayed()
    }

    @Test
    fun diagnosticsCopiesTheJournal() {
        // A connection tried without a licence leaves its lines in the journal.
        val office = InternalProfile(name = "office", host = "127.0.0.1", username = "anna", addresses = listOf("10.211.0.0/16"))
        model.saveInternal(office, "secret")
        model.enable(office.id)
        open("Диагностика")
        compose.onNodeWithText("Скопировать журнал").performClick()
        // The clipboard must hold exactly the journal's lines, in order, joined by newlines.
        val journal = model.tunnel.logLines.value
        assertTrue(journal.isNotEmpty())
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(journal.joinToString("\n"), clip.getItemAt(0).text.toString())
    }
}

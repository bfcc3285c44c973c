package com.obvato.phone.ui.internal

import android.content.Intent
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obvato.phone.ContourApp
import com.obvato.phone.MainActivity
import com.obvato.phone.SaveOutcome
import com.obvato.phone.core.CertificateFingerprint
import com.obvato.phone.core.GatewayHolderPrompt
import com.obvato.phone.core.GatewaySlotId
import com.obvato.phone.core.InternalProfile
import com.obvato.phone.ui.GatewayHolderDialog
import com.obvato.phone.ui.root.StandInHost
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.gateway.FortiGatewayStandIn
import stubs.gateway.GatewaySettings
import stubs.gateway.GatewayUser

/**
 * The internal network (FortiGate) screens in the running app: the wizard against the stand-in
 * gateway, the detail, the editor and the gateway-busy dialog.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "ru-w411dp-h1200dp",
    shadows = [StandInHost::class],
    instrumentedPackages = ["com.obvato.phone.ContourApp"],
)
class InternalScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: ContourApp = ApplicationProvider.getApplicationContext()
    private val gateway = FortiGatewayStandIn(GatewaySettings(listOf(GatewayUser("anna", "secret")))).start()

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Each launched activity is closed after its test, so that its composition leaves no work behind. */
    @After
    fun tearDown() {
        scenarios.forEach { it.close() }
        gateway.close()
    }

    private fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).also { scenarios += it }

    /** A profile on the stand-in gateway, saved through the model; the validator refuses a loopback address, so its host is the name "localhost". */
    private fun savedProfile(singleDevice: Boolean = false): InternalProfile {
        val profile = InternalProfile(
            name = "Офис", host = "localhost", port = gateway.port, username = "anna",
            addresses = listOf("10.211.0.0/16"), singleDevice = singleDevice,
        )
        assertEquals(SaveOutcome.Saved, app.model.saveInternal(profile, "secret"))
        return profile
    }

    /** Runs the main looper until [done]; the app's coroutines and the sockets' answers come in meanwhile. */
    private fun awaitUntil(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!done()) {
            if (System.currentTimeMillis() > until) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** From the Connections tab into the wizard, past the intro, and through the gateway step. */
    private fun gatewayStep(host: String) {
        launch()
        compose.onNodeWithText("Добавить подключение FortiGate").performClick()
        compose.onNodeWithText("Начать").performClick()
        compose.onNodeWithText("Название, например «Офис»").performTextInput("Офис")
        if (host.isNotEmpty()) compose.onNodeWithText("Адрес шлюза").performTextInput(host)
        compose.onNodeWithText("Порт").performTextReplacement(gateway.port.toString())
        compose.onNodeWithText("Далее").performClick()
    }

    /** Waits for the probe's answer, checks the fingerprint shown is the gateway's own, and trusts it. */
    private fun trustTheGateway() {
        val shown = CertificateFingerprint.display(gateway.fingerprint)
        awaitUntil("the probe's answer") { compose.onAllNodesWithText(shown).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(shown).assertIsDisplayed()
        compose.onNodeWithText("Доверять и продолжить").performClick()
    }

    @Test
    fun wizardProbesTheGatewayShowsItsFingerprintAndTrustingMovesOn() {
        gatewayStep("localhost")
        trustTheGateway()
        // The login step.
        compose.onNodeWithText("Имя пользователя").assertIsDisplayed()
    }

    @Test
    fun emptyHostIsRefusedOnTheFirstStep() {
        gatewayStep("")
        compose.onNodeWithText("Укажите адрес шлюза FortiGate").assertIsDisplayed()
        compose.onNodeWithText("Куда подключаемся").assertIsDisplayed()
    }

    @Test
    fun finishingSavesTheProfileThatTheConnectionsTabLists() {
        gatewayStep("localhost")
        trustTheGateway()
        compose.onNodeWithText("Имя пользователя").performTextInput("anna")
        compose.onNodeWithText("Пароль").performTextInput("secret")
        compose.onNodeWithText("Далее").performClick()
        compose.onNodeWithText("Адреса и сети, по одному в строке").performTextInput("10.211.0.0/16")
        compose.onNodeWithText("Далее").performClick()
        // No domains and no DNS server: the names step is skipped.
        compose.onNodeWithText("Пропустить").performClick()
        // Not connecting now keeps the tunnel out of this test.
        compose.onNodeWithText("Подключить сразу").performClick()
        compose.onNodeWithText("Добавить").performClick()

        compose.onNodeWithText("Офис").assertIsDisplayed()
        val saved = app.model.configuration.value.profiles.single()
        assertEquals(listOf("localhost", "10.211.0.0/16", gateway.fingerprint),
            listOf(saved.host, saved.addresses.single(), saved.trustedCertificates.single()))
        assertEquals("secret", app.model.internalPassword(saved.id))
    }

    @Test
    fun detailDeleteRemovesTheProfile() {
        savedProfile()
        launch()
        compose.onNodeWithText("Офис").performClick()
        compose.onNodeWithText("Удалить подключение").performClick()
        compose.onNodeWithText("Удалить").performClick()

        compose.onNodeWithText("Подключений пока нет").assertIsDisplayed()
        assertEquals(emptyList<InternalProfile>(), app.model.configuration.value.profiles)
    }

    @Test
    fun editorSaveWithABadAddressShowsItsError() {
        savedProfile()
        launch()
        compose.onNodeWithText("Офис").performClick()
        compose.onNodeWithText("Изменить").performClick()
        compose.onNodeWithText("Адреса и сети, по одному в строке").performTextReplacement("abc/99")
        compose.onNodeWithText("Сохранить").performClick()

        compose.onNodeWithText("«abc/99» — не IPv4-адрес и не сеть").assertIsDisplayed()
        assertEquals(listOf("10.211.0.0/16"), app.model.configuration.value.profiles.single().addresses)
    }

    @Test
    fun gatewayBusyChoiceReachesConnectGateway() {
        val model = app.model
        // Signed in at the stand-in site, as the browser and the app link would do it.
        val page = URL(runBlocking { model.loginUrl() }!!).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        model.completeLogin(page.getHeaderField("Location"))
        awaitUntil("the sign-in") { model.licenseMessage.value != null }
        val profile = savedProfile(singleDevice = true)
        // Without a licence the app never asks (connect needs one), so the dialog is shown with
        // the prompt connect would make.
        launch().onActivity {
            it.setContent { GatewayHolderDialog(model, GatewayHolderPrompt(profile.id, profile.name, "планшет")) }
        }
        compose.onNodeWithText("1 час").performClick()
        compose.onNodeWithText("Подключить").performClick()

        // connectGateway claims the gateway's slot at the site with the chosen pause.
        val slot = GatewaySlotId.make(profile.id)
        awaitUntil("the claim") { runBlocking { model.gatewaySlots!!.slots() }.any { it.slot == slot && it.heldByMe } }
        val pause = runBlocking { model.gatewaySlots!!.slots() }.single { it.slot == slot }.pause!!
        assertEquals(false, pause.manual)
        assertTrue(pause.remaining!! in 3590..3600)
    }
}

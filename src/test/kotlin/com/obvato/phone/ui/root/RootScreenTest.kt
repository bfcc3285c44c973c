package com.obvato.phone.ui.root

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obvato.phone.ContourApp
import com.obvato.phone.MainActivity
import com.obvato.phone.core.InternalProfile
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app's shell: MainActivity, the root screen's tabs and navigation, and the intents it takes in.
 * The phone (a common size) speaks Russian, the app's own language, so the texts are the source strings.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w411dp-h891dp", shadows = [StandInHost::class], instrumentedPackages = ["com.obvato.phone.ContourApp"])
class RootScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: ContourApp = ApplicationProvider.getApplicationContext()

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Each launched activity is closed after its test, so that its composition leaves no work behind. */
    @After
    fun tearDown() = scenarios.forEach { it.close() }

    private fun launch(intent: Intent = Intent()): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java)).also { scenarios += it }

    @Test
    fun opensOnTheConnectionsTabWithItsEmptyState() {
        launch()
        compose.onNodeWithText("Выходов пока нет").assertIsDisplayed()
        compose.onNodeWithText("Добавить выход").assertIsDisplayed()
    }

    @Test
    fun plusInTheHeaderOpensTheChooser() {
        launch()
        // The header's "+" is the screen's only button (the tabs are tabs, the rows plain clickables).
        compose.onNode(hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
            .performClick()
        compose.onNodeWithText("Внутренняя сеть").assertIsDisplayed()
    }

    @Test
    fun settingsTabOpensLanguageAndDiagnostics() {
        val scenario = launch()
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("Язык").performClick()
        compose.onNodeWithText("Как в системе").assertIsDisplayed()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Диагностика").performClick()
        compose.onNodeWithText("Скопировать журнал").assertIsDisplayed()
    }

    @Test
    fun backToAScreenBelowSlidesItInFromTheLeft() {
        app.model.saveInternal(InternalProfile(name = "office", host = "localhost", username = "anna", addresses = listOf("10.211.0.0/16")), "secret")
        val scenario = launch()
        compose.onNodeWithText("office").performClick()
        compose.onNodeWithText("Изменить").performClick()
        compose.onNodeWithText("Сохранить").assertIsDisplayed()
        val left = { compose.onNodeWithText("Удалить подключение").getUnclippedBoundsInRoot().left }
        compose.mainClock.autoAdvance = false
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        compose.mainClock.advanceTimeByFrame()
        val entering = left()
        compose.mainClock.autoAdvance = true
        assertTrue(entering < left())
    }

    @Test
    fun sharedTextLandsInTheExitWizard() {
        val config = """
            [Interface]
            PrivateKey = yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk=
            Address = 10.66.0.2/32
            DNS = 10.66.0.1

            [Peer]
            PublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=
            Endpoint = 127.0.0.1:51820
            AllowedIPs = 0.0.0.0/0
        """.trimIndent()
        val scenario = launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, config))
        // A parsed import goes straight to the wizard's name step.
        compose.onNodeWithText("Название (необязательно)").assertIsDisplayed().performTextInput("office")
        // Turned, the phone shows the wizard as it was left: the spent share is not imported over it.
        scenario.recreate()
        compose.onNodeWithText("office").assertIsDisplayed()
    }

    @Test
    fun anUnfinishedExitSetupOpensAgainAtStart() {
        app.model.wizardSetup()
        launch()
        compose.onNodeWithText("Вставить из буфера").assertIsDisplayed()
    }

    @Test
    fun authLinkCompletesTheSignIn() {
        val model = app.model
        val loginUrl = runBlocking { model.loginUrl() }!!
        // The browser's part: the stand-in's sign-in page answers with the contour://auth link.
        val page = URL(loginUrl).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        val link = page.getHeaderField("Location")

        launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // The sign-in resumes on the main looper, which runs here.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); model.licenseMessage.value != null }

        assertEquals("Телефон привязан к аккаунту user" to false, model.licenseMessage.value)
    }
}

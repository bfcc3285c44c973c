package com.obvato.phone.ui.exit

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obvato.phone.ContourApp
import com.obvato.phone.MainActivity
import com.obvato.phone.core.ContourConfiguration
import com.obvato.phone.core.ExitProfile
import com.obvato.phone.ui.root.StandInHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The exit screens through the app: the wizard's import, manual and VPS routes, the exit's detail and editor. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = [StandInHost::class], instrumentedPackages = ["com.obvato.phone.ContourApp"])
class ExitScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: ContourApp = ApplicationProvider.getApplicationContext()
    private val model get() = app.model

    private val serverKey = "xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg="

    /** A wg-quick config; [privateKey] null leaves the [Interface] without a key. */
    private fun config(privateKey: String?) = listOfNotNull(
        "[Interface]",
        privateKey?.let { "PrivateKey = $it" },
        "Address = 10.66.0.2/32",
        "DNS = 10.66.0.1",
        "[Peer]",
        "PublicKey = $serverKey",
        "Endpoint = 127.0.0.1:51820",
        "AllowedIPs = 0.0.0.0/0",
    ).joinToString("\n")

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Each launched activity is closed after its test, so that its composition leaves no work behind. */
    @After
    fun tearDown() = scenarios.forEach { it.close() }

    private fun launch(intent: Intent = Intent()): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java)).also { scenarios += it }

    private fun share(text: String) =
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Opens the wizard from the empty connections tab. */
    private fun openWizard() {
        launch()
        click("Добавить выход")
    }

    /** A stored exit with no key on this phone, as one synced from another device. */
    private fun storedExit(): ExitProfile {
        val exit = ExitProfile(name = "Амстердам", endpointHost = "127.0.0.1", serverPublicKey = serverKey)
        model._configuration.value = ContourConfiguration(exits = listOf(exit))
        return exit
    }

    private fun openEditor(): ExitProfile {
        val exit = storedExit()
        launch()
        click("Амстердам")
        click("Изменить")
        return exit
    }

    @Test
    fun sharedConfigOpensTheWizardWithItsFieldsFilled() {
        share(config("yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk="))
        compose.onNodeWithText("Название (необязательно)").assertIsDisplayed()
        click("Далее")
        compose.onNodeWithText("127.0.0.1:51820").assertIsDisplayed()
        compose.onNodeWithText("10.66.0.2/32").assertIsDisplayed()
        // The DNS text is split by the blank pattern of Validator.splitEntries: one entry per character.
        compose.onNodeWithText("1, 0, ., 6, 6, ., 0, ., 1").assertIsDisplayed()
    }

    @Test
    fun addingTheImportIsRefusedByTheDnsCheckAndStoresNothing() {
        share(config("yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk="))
        click("Далее")
        click("Добавить")
        // Save says Invalid: the loopback server and the DNS, whose message is blank. No step of the
        // import route shows these fields, so the wizard stays on the review with the messages joined.
        compose.onNodeWithText("Проверьте и добавьте").assertIsDisplayed()
        compose.onNodeWithText("Этот адрес не может быть сервером\n").assertIsDisplayed()
        assertTrue(model.configuration.value.exits.isEmpty())
    }

    @Test
    fun clipboardConfigWithoutAKeyGetsOneFromTheModel() {
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", config(null)))
        openWizard()
        click("Вставить из буфера")
        click("Далее")
        compose.onNodeWithText("Ключ клиента создан на этом телефоне: добавьте его открытую часть на сервер.")
            .assertIsDisplayed()
        compose.onNodeWithText("Скопировать открытый ключ").assertIsDisplayed()
    }

    @Test
    fun clipboardTextThatIsNoConfigShowsTheImportError() {
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "hello"))
        openWizard()
        click("Вставить из буфера")
        compose.onNodeWithText("Это не настройки Контура и не конфигурация WireGuard").assertIsDisplayed()
    }

    @Test
    fun manualRouteWithAnEmptyServerShowsItsError() {
        openWizard()
        click("Ввести вручную")
        click("Далее")
        compose.onNodeWithText("Укажите адрес VPS").assertIsDisplayed()
        compose.onNodeWithText("Вставьте публичный ключ сервера").assertIsDisplayed()
    }

    @Test
    fun vpsRunIsRefusedBeforeSshByTheBlankKeyPattern() {
        openWizard()
        click("Настроить мой сервер (VPS)")
        click("Да, сервер есть")
        compose.onNodeWithText("Адрес VPS").performTextInput("192.0.2.10")
        click("Далее")
        compose.onNodeWithText("Пароль сервера").performTextInput("secret")
        click("Настроить сервер")
        // VpsScript.keyProblem checks the key against the blank CANONICAL pattern, which no key matches.
        compose.onNodeWithText("Ключа клиента нет или он не разбирается.").assertIsDisplayed()
        // No run took the SSH slot.
        assertTrue(model.claimSsh())
        model.releaseSsh()
    }

    @Test
    fun editorRegeneratesAndCopiesTheClientKey() {
        openEditor()
        compose.onNodeWithText("Ключа клиента нет или он не разбирается.").assertIsDisplayed()
        click("Создать новый ключ клиента")
        click("Скопировать открытый ключ")
        val copied = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        compose.onNodeWithText(copied).assertIsDisplayed()
        compose.onNodeWithText("Скопировано").assertIsDisplayed()
        assertEquals(44, copied.length)
        // A new key shows a new public key and resets the copied label.
        click("Создать новый ключ клиента")
        compose.onNodeWithText("Скопировать открытый ключ").assertIsDisplayed()
        compose.onNodeWithText(copied).assertDoesNotExist()
    }

    @Test
    fun detailDeletesTheExitOnlyAfterConfirmation() {
        val exit = storedExit()
        launch()
        click("Амстердам")
        click("Удалить выход")
        assertEquals(listOf(exit), model.configuration.value.exits)
        click("Удалить")
        assertTrue(model.configuration.value.exits.isEmpty())
        compose.onNodeWithText("Выходов пока нет").assertIsDisplayed()
    }

    @Test
    fun editorSaveReportsTheInvalidOutcome() {
        val exit = openEditor()
        click("Сохранить")
        // The key is missing, and the DNS fails the blank-pattern split with a blank message, so
        // the field is marked.
        compose.onNodeWithText("Сгенерируйте или вставьте приватный ключ").assertIsDisplayed()
        compose.onNode(hasText("DNS через запятую") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
            .assertIsDisplayed()
        assertEquals(listOf(exit), model.configuration.value.exits)
        compose.onNodeWithText("Сохранить").assertIsDisplayed()
    }
}

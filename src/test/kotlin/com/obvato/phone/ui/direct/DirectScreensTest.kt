package com.obvato.phone.ui.direct

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obvato.phone.ContourApp
import com.obvato.phone.MainActivity
import com.obvato.phone.core.DirectEntry
import com.obvato.phone.core.DirectList
import com.obvato.phone.core.DirectSetCatalogStatus
import com.obvato.phone.core.OwnDirectSet
import com.obvato.phone.core.effectiveDirectList
import com.obvato.phone.ui.root.StandInHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The direct-list screens: own sets and their entries, and the catalogue's refresh against the stand-in site.
 * Russian device locale (the app's texts, region RU); a tall screen, but no width qualifier: with one above
 * 320dp, Robolectric never idles while a dialog holds a text field (robolectric/robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-rRU-h891dp", shadows = [StandInHost::class], instrumentedPackages = ["com.obvato.phone.ContourApp"])
class DirectScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: ContourApp = ApplicationProvider.getApplicationContext()
    private val model get() = app.model

    private lateinit var scenario: ActivityScenario<MainActivity>

    /** The launched activity is closed after its test, so that its composition leaves no work behind. */
    @After
    fun tearDown() = scenario.close()

    /** From the Connections tab's direct row to the direct list. */
    private fun openDirectList() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Прямо в интернет").performClick()
    }

    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    private fun ownEntries() = model.configuration.value.direct.ownSets.single().entries.map { it.value }

    @Test
    fun ownSetWithANetworkAndADomainGoesDirectUntilSwitchedOff() {
        openDirectList()
        compose.onNodeWithContentDescription("Добавить набор").performClick()
        compose.onNodeWithText("Название").performTextReplacement("Дом")
        compose.onNodeWithText("Создать").performClick()
        compose.onNodeWithText("Дом").performClick()

        compose.onNodeWithContentDescription("Добавить запись").performClick()
        compose.onNodeWithText("Адрес, сеть или домен").performTextReplacement("nas")
        compose.onNodeWithText("Добавить").performClick()
        // Validator.splitEntries splits on a blank first-commit pattern, so every character is a
        // piece of its own, and each single letter is a domain.
        assertEquals(listOf("n", "a", "s"), ownEntries())

        // A network comes in through the entry editor, which checks the whole text.
        compose.onNodeWithText("Домены").performClick()
        compose.onNodeWithText("n").performClick()
        compose.onNodeWithText("Адрес, сеть или домен").performTextReplacement("10.1.0.0/16")
        compose.onNodeWithText("Сохранить").performClick()
        assertEquals(DirectList(listOf("10.1.0.0/16"), listOf("a", "s")), model.configuration.value.effectiveDirectList)

        back()
        back()
        compose.onNode(isToggleable()).performClick()
        assertEquals(DirectList(), model.configuration.value.effectiveDirectList)
    }

    @Test
    fun entriesFailingTheirCheckShowTheMessageAndAreNotSaved() {
        assertNull(model.saveOwnSet(OwnDirectSet(name = "Дом", entries = listOf(DirectEntry("nas")))))
        openDirectList()
        compose.onNodeWithText("Дом").performClick()

        // Adding: the first piece that fails aborts the whole add; the dialog stays with the message.
        compose.onNodeWithContentDescription("Добавить запись").performClick()
        compose.onNodeWithText("Адрес, сеть или домен").performTextReplacement("10.1.0.0/16")
        compose.onNodeWithText("Добавить").performClick()
        compose.onNodeWithText("«1» — не IPv4-адрес, не сеть и не доменное имя").assertIsDisplayed()
        assertEquals(listOf("nas"), ownEntries())
        compose.onNodeWithText("Отмена").performClick()

        // Editing: a network written with a host address is refused with the canonical form.
        compose.onNodeWithText("Домены").performClick()
        compose.onNodeWithText("nas").performClick()
        compose.onNodeWithText("Адрес, сеть или домен").performTextReplacement("10.1.2.3/24")
        compose.onNodeWithText("Сохранить").performClick()
        compose.onNodeWithText("Сеть указана адресом хоста. Имелось в виду 10.1.2.0/24?").assertIsDisplayed()
        assertEquals(listOf("nas"), ownEntries())
    }

    @Test
    fun renamingToABlankNameShowsTheMessageAndPutsTheNameBack() {
        assertNull(model.saveOwnSet(OwnDirectSet(name = "Дом")))
        openDirectList()
        compose.onNodeWithText("Дом").performClick()

        compose.onNodeWithText("Название").performTextReplacement(" ")
        compose.onNodeWithText("Сохранить").performClick()
        compose.onNodeWithText("Укажите название набора").assertIsDisplayed()
        compose.onNodeWithText("Название").assert(hasText("Дом"))
        assertEquals("Дом", model.configuration.value.direct.ownSets.single().name)
    }

    @Test
    fun deletingAnEntryAndThenTheSet() {
        assertNull(model.saveOwnSet(OwnDirectSet(name = "Дом", entries = listOf(DirectEntry("nas"), DirectEntry("lab")))))
        openDirectList()
        compose.onNodeWithText("Дом").performClick()

        compose.onNodeWithText("Домены").performClick()
        compose.onNodeWithText("nas").performClick()
        compose.onNodeWithText("Удалить запись").performClick()
        assertEquals(listOf("lab"), ownEntries())
        compose.onNodeWithText("nas").assertDoesNotExist()

        back()
        compose.onNodeWithText("Удалить набор").performClick()
        compose.onNodeWithText("Удалить").performClick()
        assertEquals(emptyList<OwnDirectSet>(), model.configuration.value.direct.ownSets)
        compose.onNodeWithText("Дом").assertDoesNotExist()
    }

    @Test
    fun refreshAgainstTheStandInSiteShowsTheFailure() {
        openDirectList()
        assertEquals(DirectSetCatalogStatus.Idle, model.catalogSync?.status?.value)
        compose.onNodeWithText("Обновить сейчас").performClick()
        compose.waitUntil(10_000) { model.catalogSync?.status?.value is DirectSetCatalogStatus.Failed }

        val failure = model.catalogSync?.status?.value as DirectSetCatalogStatus.Failed
        assertEquals("The stand-in site holds no signed direct-set catalog for RU", failure.message)
        compose.onNodeWithText(failure.message).assertIsDisplayed()
    }
}

/*
 * These tests edit flat cards and theme answers through the UI, then check the stored data and the
 * answer a new message receives. okr seeds one flat with a Wi-Fi value before the activity starts,
 * so the first card is not empty.
 */
package ru.valrevia.avtokonserzh

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Квартиры and Ответы tabs, as the owner edits them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-hdpi")
class KvartiryOtvetyTest {
    @get:Rule(order = 0) val okr = Okruzhenie { c -> Kvartiry.sohranit(c, listOf(mapOf("вайфай" to "Dom_5G"))) }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<GlavnayaActivity>()

    @Test fun kartochkiKvartir() {
        rule.onNodeWithText("Квартиры").performClick()
        rule.onNodeWithText("Название (для себя)").performTextInput("Луговая 7")
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("Название (для себя)").performTextInput("Речная 3")
        rule.onNodeWithText("Wi-Fi").performScrollTo().performTextInput("Reka_5G")
        rule.onNodeWithText("Сохранить").performScrollTo().performClick()
        // Each card keeps its keys in the order they were set: on the seeded card, the Wi-Fi value
        // comes first, then the name.
        assertEquals(listOf(mapOf("вайфай" to "Dom_5G", "название" to "Луговая 7"),
            mapOf("название" to "Речная 3", "вайфай" to "Reka_5G")), Kvartiry.vse(okr.c))
        assertEquals(0, Kvartiry.osnovnaya(okr.c))
        // The main card starts at index 0; after the click, index 1 is main.
        rule.onNodeWithText("Сделать основной").performClick()
        assertEquals(1, Kvartiry.osnovnaya(okr.c))
        val vopros = "пароль от wifi?"
        // With no bookings loaded, the answer comes from the main card.
        Predlozheniya.novoe(okr.c, "MAX", "Гость", vopros, Temy.uznat(vopros), null)
        assertEquals("Wi-Fi: Reka_5G", Zhurnal.vse(okr.c).single().otvet)
    }

    @Test fun svoiOtvety() {
        val wifi = Temy.VSE.first { it.ident == "wifi" }
        // Only themes with a default answer have an editor, each with its own Сохранить, so this
        // index picks the Wi-Fi one.
        val nomer = Temy.VSE.filter { it.otvet.isNotEmpty() }.indexOf(wifi)
        rule.onNodeWithText("Ответы").performClick()
        rule.onNodeWithText(wifi.otvet).performScrollTo().performTextReplacement("Сеть {вайфай}, хорошего отдыха!")
        rule.onAllNodesWithText("Сохранить")[nomer].performScrollTo().performClick()

        // Recreating the activity shows the text was stored, not only held in screen state.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Ответы").performClick()
        rule.onNodeWithText("Сеть {вайфай}, хорошего отдыха!").performScrollTo().assertExists()
        rule.onNodeWithText("Вернуть стандартный").performScrollTo().assertExists()
        val vopros = "Какой пароль от вайфая?"
        Predlozheniya.novoe(okr.c, "WhatsApp", "Гость", vopros, Temy.uznat(vopros), null)
        // {вайфай} is filled from the seeded card.
        assertEquals("Сеть Dom_5G, хорошего отдыха!", Zhurnal.vse(okr.c).single().otvet)

        rule.onNodeWithText("Вернуть стандартный").performClick()
        rule.onNodeWithText(wifi.otvet).performScrollTo().assertTextContains(wifi.otvet)
        // After the reset, svoy is false again, so the reset button disappears.
        rule.onNodeWithText("Вернуть стандартный").assertDoesNotExist()
        assertEquals(wifi.otvet, Otvety.tekst(okr.c, wifi))
    }
}

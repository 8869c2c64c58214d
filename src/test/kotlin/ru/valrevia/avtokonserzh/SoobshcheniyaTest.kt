/*
 * Compose UI tests of the Сообщения tab. okr runs before the activity starts and stores two rc
 * bookings for guests named "Вера …", two flats linked through "svyaz" to rc:1 and rc:2, and one
 * Telegram suggestion from "Вера". The tab shows that suggestion as matching several bookings.
 * vybratBron picks one by hand and checks the record, the card and later matching; ochistitZhurnal
 * empties the journal through «Ещё».
 */
package ru.valrevia.avtokonserzh

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The Сообщения tab: binding a booking to a chat by hand, and clearing the journal. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-hdpi")
class SoobshcheniyaTest {
    private val d = LocalDate.now()
    /**
     * The stay runs from today plus s to two days later, so Смирнова arrives in 1 day and Иванова
     * in 5. The id gets the "rc:" prefix.
     */
    private fun bron(id: String, kv: String, nazv: String, gost: String, s: Long) =
        Bron("rc:$id", kv, nazv, gost, "", d.plusDays(s).toString(), d.plusDays(s + 2).toString(), null, null, null)
    private val smirnova = bron("11", "rc:1", "Луговая", "Вера Смирнова", 1)
    private val ivanova = bron("12", "rc:2", "Речная", "Вера Иванова", 5)
    private val vopros = "Какой пароль от вайфая?"

    @get:Rule(order = 0) val okr = Okruzhenie { c ->
        Broni.zamenit(c, "rc", listOf(smirnova, ivanova))
        Kvartiry.sohranit(c, listOf(
            mapOf("название" to "Луговая", "svyaz" to "rc:1", "вайфай" to "Luga_5G"),
            mapOf("название" to "Речная", "svyaz" to "rc:2", "вайфай" to "Reka_5G")))
        Predlozheniya.novoe(c, "Telegram", "Вера", vopros, Temy.uznat(vopros), null)
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<GlavnayaActivity>()

    @Test fun vybratBron() {
        rule.onNodeWithText("несколько броней с таким именем", substring = true).assertExists()
        rule.onNodeWithText("Выбрать бронь").performClick()
        rule.onNodeWithText(smirnova.kratko()).assertExists()
        rule.onNodeWithText(ivanova.kratko()).performClick()
        assertEquals("Запомнил: этот чат — Вера Иванова", ShadowToast.getTextOfLatestToast())
        val z = Zhurnal.vse(okr.c).single()
        // Choosing the booking sets bron to "rc:12", builds the answer from Речная's Wi-Fi and
        // clears the problem.
        assertEquals(listOf("rc:12", "Wi-Fi: Reka_5G", ""), listOf(z.bron, z.otvet, z.problema))
        // Must match the card header, which shows day.month and time in the Russian locale.
        val vremya = SimpleDateFormat("dd.MM HH:mm", Locale("ru")).format(Date(z.vremya))
        rule.onNodeWithText("$vremya · Telegram · Вера").assertExists()
        rule.onNodeWithText("«$vopros»\nТема: Wi-Fi\n📅 ${ivanova.kratko()} — выбрана вручную\n➡️ Wi-Fi: Reka_5G").assertExists()
        rule.onNodeWithText("Zapis(", substring = true).assertDoesNotExist()

        rule.onNodeWithText("Выбрать бронь").performClick()
        // Reopening the dialog marks the booking already chosen with "✓ ".
        rule.onNodeWithText("✓ " + ivanova.kratko()).assertExists()
        rule.onNodeWithText("Закрыть").performClick()

        Predlozheniya.novoe(okr.c, "Telegram", "Вера", vopros, Temy.uznat(vopros), null)
        // A new message from the same app and sender is matched through the stored binding.
        assertEquals("привязана вручную", Zhurnal.vse(okr.c).first().kakNashli)
        Predlozheniya.novoe(okr.c, "WhatsApp", "Ольга", "Добрый день", null, null)
        // A message whose topic is null gets this warning on its card.
        rule.onNodeWithText("⚠️ тема не узнана — ответьте сами", substring = true).assertExists()
    }

    @Test fun ochistitZhurnal() {
        rule.onNodeWithText("Ещё").performClick()
        rule.onNodeWithText("Очистить журнал").performScrollTo().performClick()
        rule.onNodeWithText("Сообщения").performClick()
        rule.onNodeWithText("Пока пусто", substring = true).assertExists()
        assertEquals(0, Zhurnal.vse(okr.c).size)
    }
}

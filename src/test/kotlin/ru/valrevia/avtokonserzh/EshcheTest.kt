/*
 * Robolectric tests drive the Ещё tab through GlavnayaActivity, while Okruzhenie's local servers
 * receive reports, serve releases and judge access codes. The rule order matters: okr (order 0)
 * sets the system properties and seeds a flat whose Wi-Fi line holds a password before the
 * activity rule launches the screen. zhdat polls the semantics tree for up to 10 s, because checks
 * and sends finish on background threads.
 */
package ru.valrevia.avtokonserzh

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.valrevia.avtokonserzh.stubs.OtchetyStend

/** The Ещё tab's blocks: reports to the developer, updates, access codes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-hdpi")
class EshcheTest {
    @get:Rule(order = 0) val okr = Okruzhenie { c -> Kvartiry.sohranit(c, listOf(mapOf("вайфай" to "Dom_5G пароль 12345678"))) }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<GlavnayaActivity>()

    private fun zhdat(tekst: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(tekst, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Sends a Wi-Fi question as a new message from kto, with no reply action. This adds a journal
     * record and, while reports are on, a "soobshchenie" event.
     */
    private fun vopros(kto: String) = "Какой пароль от вайфая?".let {
        Predlozheniya.novoe(okr.c, "Telegram", kto, it, Temy.uznat(it), null)
    }
    private fun chto(s: OtchetyStend) = s.poluchennye.map { it.getString("chto") }

    @Test fun otchetyRazrabotchiku() {
        rule.onNodeWithText("Ещё").performClick()
        rule.onNode(isToggleable()).performScrollTo().performClick()
        // The test expects the restarted activity, with reports now on, to queue and send a zapusk
        // event.
        rule.activityRule.scenario.recreate()
        rule.waitUntil(10_000) { chto(okr.otchety) == listOf("zapusk") }
        vopros("Иван")
        rule.onNodeWithText("Ещё").performClick()
        rule.onNodeWithText("Сохранить и загрузить брони").performScrollTo().performClick()
        rule.waitUntil(10_000) { chto(okr.otchety) == listOf("zapusk", "soobshchenie", "broni") }
        val soobshchenie = okr.otchety.poluchennye[1].getJSONObject("dannye")
        // The flat's Wi-Fi value is masked in the report, and the password appears in none of the
        // received events.
        assertEquals("Wi-Fi: ‹…›", soobshchenie.getString("otvet"))
        assertFalse(okr.otchety.poluchennye.toString().contains("12345678"))

        // The server down: the events wait in the queue for the next send.
        okr.otchety.ostanovit()
        vopros("Анна")
        // This send fails against the stopped server, so the new event stays queued.
        Otchety.otoslat(okr.c)
        // Otchety reads the address property at every send, so pointing it at a new server takes
        // effect on the next call.
        val novyi = OtchetyStend().also { System.setProperty("avtokonserzh.otchety", it.adres) }
        Otchety.otoslat(okr.c)
        assertEquals(listOf("soobshchenie"), chto(novyi))
        // The queue is empty after the successful send, so this call posts nothing.
        Otchety.otoslat(okr.c)
        assertEquals(1, novyi.poluchennye.size)

        // Switched off: nothing is queued or sent.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        vopros("Олег")
        // While reports were off, sobytie dropped the event, so turning them back on finds an
        // empty queue.
        Otchety.vklyuchit(okr.c, true)
        Otchety.otoslat(okr.c)
        assertEquals(1, novyi.poluchennye.size)
        // This server is not one of Okruzhenie's, so the test stops it itself.
        novyi.ostanovit()
    }

    @Test fun obnovleniya() {
        rule.onNodeWithText("Ещё").performClick()
        okr.obnovlenie.vypusk("0.3", "Первый выпуск")
        rule.onNodeWithText("Проверить обновления").performScrollTo().performClick()
        // The installed version is expected to read 0.3, equal to the only release, so nothing is
        // new.
        zhdat("Установлена последняя версия 0.3")
        rule.onNodeWithText("Есть обновление").assertDoesNotExist()

        okr.obnovlenie.vypusk("0.4", "Ответы по двум квартирам")
        rule.onNodeWithText("Проверить обновления").performScrollTo().performClick()
        zhdat("Вышла версия 0.4")
        // The badge and heading appear only once a newer release exists. The list line uses
        // novye's "version — what's new" form.
        rule.onNodeWithText("!").assertExists()
        rule.onNodeWithText("Есть обновление").assertExists()
        rule.onNodeWithText("0.4 — Ответы по двум квартирам").assertExists()

        okr.obnovlenie.ostanovit()
        rule.onNodeWithText("Проверить обновления").performScrollTo().performClick()
        // The stopped server makes the fetch fail, which gives the no-connection text.
        zhdat("Не удалось проверить обновления")
    }

    @Test fun kodDostupa() {
        rule.onNodeWithText("Ещё").performClick()
        rule.onNodeWithText("Код").performScrollTo().performTextInput("abc12")
        // abc12 is not accepted as a code, so Применить stays disabled.
        rule.onNodeWithText("Применить").assertIsNotEnabled()
        rule.onNodeWithText("Код").performTextReplacement("testcode1")
        // Typed input is shown in upper case.
        rule.onNodeWithText("TESTCODE1").assertExists()
        rule.onNodeWithText("Применить").performClick()
        zhdat("Код не принят: такого кода нет")
        rule.onNodeWithText("Есть промокод?", substring = true).assertExists()

        // The expiry is one day ahead (86,400,000 ms), so only the link's contents can make it
        // fail.
        val srok = System.currentTimeMillis() + 86_400_000L
        // Both a malformed link and an intent with no data must show the damaged-link toast, open
        // the main screen and finish.
        for (ssylka in listOf("avtokonserzh://kod?tip=mesyac&do=$srok&podpis=MEUCIQDx", null)) {
            val a = Robolectric.buildActivity(KodPriemActivity::class.java,
                Intent(Intent.ACTION_VIEW, ssylka?.let(Uri::parse))).create().get()
            assertEquals("Код не принят: ссылка повреждена", ShadowToast.getTextOfLatestToast())
            assertEquals(GlavnayaActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
            assertTrue(a.isFinishing)
        }
        // No code was accepted, so there is no description.
        assertEquals("", KodyDostupa.opisanie(okr.c))
    }
}

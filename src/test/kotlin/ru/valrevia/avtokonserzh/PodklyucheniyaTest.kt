/*
 * These tests enter connection logins on the Ещё tab, load bookings from the rc and bnovo local
 * servers, and build flat cards from the loaded flats and rooms. dannye seeds both servers with
 * one valid booking each, plus several that the load is expected to drop. The expected status
 * strings count only the bookings that survive. d is today, so every booking date is relative to
 * the run.
 */
package ru.valrevia.avtokonserzh

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Bookings: the logins kept encrypted, the load from RealtyCalendar and Bnovo, the cards from the connections. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-hdpi")
class PodklyucheniyaTest {
    @get:Rule(order = 0) val okr = Okruzhenie()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<GlavnayaActivity>()

    private val d = LocalDate.now()
    /**
     * Builds a booked rc event from check-in d+s to check-out d+s+2, with a client and amounts.
     * vesh adds fields, such as a colour or a deletion flag.
     */
    private fun rcSobytie(id: Long, s: Long, fio: String, vesh: JSONObject.() -> Unit = {}) = JSONObject()
        .put("id", id).put("status", "booked").put("begin_date", d.plusDays(s).toString())
        .put("end_date", d.plusDays(s + 2).toString()).put("client", JSONObject().put("fio", fio).put("phone", "+79120001122"))
        .put("amount", 9000).put("debt", 3000).apply(vesh)
    /**
     * Builds a bnovo booking in room 7 from d+3 to d+5; only the status name varies.
     */
    private fun bnovoBron(id: Long, status: String) = JSONObject().put("id", id).put("room_id", 7)
        .put("status", JSONObject().put("name", status)).put("customer", JSONObject().put("name", "Олег").put("surname", "Ким"))
        .put("dates", JSONObject().put("arrival", d.plusDays(3).toString()).put("departure", d.plusDays(5).toString()))

    /**
     * Of rc events 101 to 105, only 101 is expected to load: 102 is grey, 103 is deleted, 104
     * starts 90 days out, and 105 is on an archived flat. Of the bnovo bookings, only 201 loads,
     * because 202 is cancelled.
     */
    private fun dannye() {
        okr.rc.kvartira(1, "Луговая 7")
        okr.rc.kvartira(2, "Старая", arhiv = true)
        okr.rc.sobytie(1, rcSobytie(101, 1, "Вера Смирнова"))
        okr.rc.sobytie(1, rcSobytie(102, 4, "Серый Блок") { put("color", "grey") })
        okr.rc.sobytie(1, rcSobytie(103, 8, "Удалённая") { put("is_delete", true) })
        okr.rc.sobytie(1, rcSobytie(104, 90, "Далёкий Гость"))
        okr.rc.sobytie(2, rcSobytie(105, 1, "Архивный Гость"))
        okr.bnovo.komnata(7, "Комната у моря")
        okr.bnovo.bron(bnovoBron(201, "Подтверждено"))
        okr.bnovo.bron(bnovoBron(202, "Отменено гостем"))
    }

    private fun vvesti(pole: String, tekst: String) = rule.onNodeWithText(pole).performScrollTo().performTextReplacement(tekst)
    private fun voyti(login: String, parol: String, id: String, klyuch: String) {
        rule.onNodeWithText("Ещё").performClick()
        listOf("Логин" to login, "Пароль" to parol, "ID счёта" to id, "Ключ API" to klyuch).forEach { vvesti(it.first, it.second) }
    }
    private fun zagruzit(itog: String) {
        rule.onNodeWithText("Сохранить и загрузить брони").performScrollTo().performClick()
        // The load runs off the main thread, so the status is awaited for up to 10 s.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(itog, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun vhodyHranyatsyaZashifrovannymi() {
        // The values carry extra spaces and the ID contains a letter, to show how each field is
        // cleaned on save.
        voyti("  hozyain@example.ru ", " parol 1 ", "42a42", " klyuch-api ")
        // Only the bnovo result is awaited. The password is saved with its spaces, so rc rejects
        // it and records a failed login.
        zagruzit("Bnovo: 0 комнат, 0 броней")

        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Ещё").performClick()
        // After recreating, the fields are read back from Shifr: the login is trimmed, the ID is
        // reduced to its digits, and the 10-character key is shown as 10 dots.
        rule.onNodeWithText("Логин").assertTextEquals("Логин", "hozyain@example.ru")
        rule.onNodeWithText("ID счёта").assertTextEquals("ID счёта", "4242")
        rule.onNodeWithText("Ключ API").assertTextEquals("Ключ API", "•".repeat(10))
        // The password is kept exactly as typed, while the key is trimmed.
        assertEquals(" parol 1 ", Shifr.vzyat(okr.c, "rc_parol"))
        assertEquals("klyuch-api", Shifr.vzyat(okr.c, "bnovo_klyuch"))
        // Reads every preferences XML file as plain text.
        val vse = okr.c.filesDir.parentFile!!.resolve("shared_prefs").listFiles()!!.joinToString { it.readText() }
        assertTrue("RC: не вошёл" in vse)
        // The status text is found in plain preferences, yet none of the four values appears there
        // in clear text.
        for (v in listOf("hozyain@example.ru", "parol 1", "4242", "klyuch-api")) assertFalse(v, v in vse)
    }

    @Test fun zagruzkaBroney() {
        dannye()
        voyti("hozyain@example.ru", "parol 1", "4242", "klyuch-api")
        zagruzit("RC: 1 квартир, 1 броней; Bnovo: 1 комнат, 1 броней")
        rule.onNodeWithText("В телефоне броней: 2", substring = true).performScrollTo().assertExists()
        // rc bookings come first, each keyed with its source prefix.
        assertEquals(listOf("rc:101", "bnovo:201"), Broni.vse(okr.c).map { it.klyuch })

        vvesti("Пароль", "не тот")
        // A failed rc login leaves the previously loaded rc booking in place.
        zagruzit("RC: не вошёл (проверьте логин и пароль или интернет); Bnovo: 1 комнат, 1 броней")
        assertEquals(2, Broni.vse(okr.c).size)

        rule.onNodeWithText("Квартиры").performClick()
        rule.onNodeWithText("Добавить карточки из подключений").performClick()
        // Cards are named after the rc flat and the bnovo room, and linked to them through svyaz.
        assertEquals(listOf("Луговая 7" to "rc:1", "Комната у моря" to "bnovo:7"),
            Kvartiry.vse(okr.c).map { it["название"] to it["svyaz"] })
        rule.onNodeWithText("+").performClick()
        vvesti("Wi-Fi", "More_5G")
        rule.onNodeWithText("Привязать к квартире RC/Bnovo").performScrollTo().performClick()
        rule.onNode(hasText("Комната у моря") and hasAnyAncestor(isPopup())).performClick()
        // The link moves to the new card at once, its unsaved Wi-Fi kept, and leaves the old one.
        assertEquals(listOf("rc:1", null, "bnovo:7"), Kvartiry.vse(okr.c).map { it["svyaz"] })
        assertEquals("More_5G", Kvartiry.vse(okr.c)[2]["вайфай"])
        rule.onNodeWithText("Добавить карточки из подключений").performScrollTo()
        rule.onAllNodesWithText("Комната у моря").onFirst().performClick()
        rule.onNodeWithText("Привязать к квартире RC/Bnovo").assertExists()
        // The sender's name matches bnovo booking 201, whose room 7 is now linked to the third
        // card, so that card's Wi-Fi is used.
        Predlozheniya.novoe(okr.c, "WhatsApp", "Олег Ким", "Какой пароль от вайфая?", Temy.uznat("Какой пароль от вайфая?"), null)
        // first() is the newest journal record.
        assertEquals("Wi-Fi: More_5G", Zhurnal.vse(okr.c).first().otvet)
    }

    @Test fun tokenPosle401() {
        dannye()
        Shifr.polozhit(okr.c, "rc_login", "hozyain@example.ru")
        Shifr.polozhit(okr.c, "rc_parol", "parol 1")
        Shifr.polozhit(okr.c, "bnovo_id", "4242")
        Shifr.polozhit(okr.c, "bnovo_klyuch", "klyuch-api")
        val ok = "RC: 1 квартир, 1 броней; Bnovo: 1 комнат, 1 броней"
        // Calls the load directly, with logins put into Shifr, bypassing the UI.
        assertEquals(ok, Podklyucheniya.obnovit(okr.c))
        // RC logs in again once and goes on; Bnovo drops its token and logs in on the next load.
        okr.rc.zabytTokeny()
        okr.bnovo.zabytTokeny()
        assertEquals("RC: 1 квартир, 1 броней; Bnovo: комнаты не получены (код 401)", Podklyucheniya.obnovit(okr.c))
        assertEquals(ok, Podklyucheniya.obnovit(okr.c))
    }
}

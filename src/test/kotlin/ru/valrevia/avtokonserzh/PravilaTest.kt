/*
 * Plain Robolectric tests of Broni.naiti, Temy.uznat, Kvartiry.podstavit and the journal, with no
 * screen. Bookings are built from d with check-out two days after check-in, so each case is set by
 * its day offset s.
 */
package ru.valrevia.avtokonserzh

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: finding a booking, recognising the theme, filling the answer, the journal. */
@RunWith(RobolectricTestRunner::class)
class PravilaTest {
    private val d = LocalDate.of(2026, 7, 10)
    /**
     * Every test booking is on flat rc:1, with the last three fields null.
     */
    private fun bron(id: String, gost: String, tel: String, s: Long) =
        Bron(id, "rc:1", "Луговая", gost, tel, d.plusDays(s).toString(), d.plusDays(s + 2).toString(), null, null, null)

    @Test fun poiskBroni() {
        val broni = listOf(bron("a", "Вера Смирнова", "8 (912) 000 11 22", 1), bron("b", "Вера Смирнова", "", 9),
            bron("c", "Юрий Ким", "", -5), bron("d", "Олег Ким", "", 50))
        // Two phone numbers written in different formats are expected to match.
        assertEquals("a" to "по телефону", Broni.naiti(broni, "+7 912 000-11-22", d).let { it.first?.klyuch to it.second })
        // A Latin spelling of the full name still matches.
        assertEquals("a" to "по имени и фамилии", Broni.naiti(broni, "Vera Smirnova", d).let { it.first?.klyuch to it.second })
        // Booking b has the same guest at d+9, yet a at d+1 is expected.
        assertEquals("a" to "по имени — проверьте", Broni.naiti(broni, "Вера", d).let { it.first?.klyuch to it.second })
        // Check-out more than 2 days ago, or check-in more than 45 days ahead: out of the window.
        assertEquals(null to "бронь не найдена", Broni.naiti(broni, "Юрий", d).let { it.first?.klyuch to it.second })
        assertEquals(null to "бронь не найдена", Broni.naiti(broni, "Олег", d).let { it.first?.klyuch to it.second })
        assertEquals(null to "бронь не найдена", Broni.naiti(broni, "+7 999 111-22-33", d).let { it.first?.klyuch to it.second })
    }

    @Test fun temaPoTekstu() {
        // A question inside thanks wins: "спасибо, а где ключ?" gives zaselenie, not spasibo.
        // Surrounding spaces are ignored.
        mapOf("дверь не открывается, где ключ" to "ne_otkryvaetsya", "Я оплатил" to "oplatil",
            "когда вернёте залог?" to "zalog_vozvrat", "  ок! " to "spasibo", "спасибо, а где ключ?" to "zaselenie",
            "Во сколько можно заселиться?" to "vremya", "Какая стоимость за сутки?" to "svobodno", "Мы стоим у двери" to "na_meste",
            "Договорились!" to "spasibo", "Пришлите договор" to "dokumenty").forEach { (tekst, tema) ->
            assertEquals(tekst, tema, Temy.uznat(tekst)?.ident)
        }
        // Blank text has no theme.
        assertEquals(null, Temy.uznat("   "))
    }

    @Test fun podstanovka() {
        val shablon = "Оплата{?остаток_фраза} — по реквизитам: {реквизиты}, {реквизиты}. Вход: {инструкция_заезда}"
        // A blank value counts as missing. The result is null text plus each missing key once, in
        // order of first use. The optional {?остаток_фраза} is not required.
        assertEquals(null to listOf("реквизиты", "инструкция_заезда"), Kvartiry.podstavit(shablon, mapOf("реквизиты" to " ")))
        // Values are trimmed and inner runs of spaces collapsed, so "код   12" becomes "код 12".
        // The optional part with no value disappears.
        assertEquals("Оплата — по реквизитам: Т-Банк, Т-Банк. Вход: код 12",
            Kvartiry.podstavit(shablon, mapOf("реквизиты" to " Т-Банк ", "инструкция_заезда" to "код   12")).first)
    }

    @Test fun kartochkaIZhurnal() {
        val c = ApplicationProvider.getApplicationContext<Context>()
        // Once any card is tied to a flat, a booking of an untied flat gets no card, and the answer waits.
        Kvartiry.sohranit(c, listOf(mapOf("svyaz" to "rc:2", "вайфай" to "Dom")))
        Broni.zamenit(c, "rc", listOf(bron("rc:5", "Вера Смирнова", "", 0).copy(zaezd = LocalDate.now().toString(),
            vyezd = LocalDate.now().plusDays(1).toString())))
        // 201 records get ids 1 to 201; the 200 cap keeps ids 201 down to 2.
        repeat(201) { Predlozheniya.novoe(c, "MAX", "Вера Смирнова", "пароль от вайфая", Temy.uznat("вайфай"), null) }
        val zhurnal = Zhurnal.vse(c)
        assertEquals("нет карточки для «Луговая» — привяжите во вкладке «Квартиры»", zhurnal[0].problema)
        assertEquals("net_otveta", zhurnal[0].status)
        // At most 200 records, newest first; ids keep counting after a clear.
        assertEquals(listOf(200L, 201L, 2L), listOf(zhurnal.size.toLong(), zhurnal.first().id, zhurnal.last().id))
        Zhurnal.ochistit(c)
        assertEquals(202L, Zhurnal.dobavit(c, zhurnal[0]))
    }
}

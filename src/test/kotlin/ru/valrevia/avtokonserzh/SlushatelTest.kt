/*
 * Robolectric tests that push made-up messenger notifications into Slushatel and check three
 * things: the record it writes to Zhurnal, the notification it posts back, and what that
 * notification's buttons do. napisat builds a chat notification whose «Ответить» action carries a
 * "reply" RemoteInput, then hands it straight to onNotificationPosted. knopka and nazhat then find
 * and fire actions on the last notification posted. okr has rule order 0, so it wraps the Compose
 * rule, and the flat "Луговая" it stores is in place before GlavnayaActivity starts.
 */
package ru.valrevia.avtokonserzh

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A guest writes: the listener, the journal, the suggestion notification and its buttons. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-hdpi")
class SlushatelTest {
    @get:Rule(order = 0) val okr = Okruzhenie { c ->
        Kvartiry.sohranit(c, listOf(mapOf("название" to "Луговая", "вайфай" to "Сеть Dom_5G, пароль 12345678")))
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<GlavnayaActivity>()

    private val c get() = okr.c
    private val nm get() = c.getSystemService(NotificationManager::class.java)
    /**
     * Built lazily, once per test, so it uses that test's context. FLAG_MUTABLE lets the
     * RemoteInput results be filled into the intent when the action is sent. knopkiPredlozheniya
     * finds the reply among broadcasts by its "messendzher.OTVET" action.
     */
    private val otvetMessendzhera by lazy {
        PendingIntent.getBroadcast(c, 7, Intent("messendzher.OTVET"), PendingIntent.FLAG_MUTABLE)
    }

    private fun napisat(paket: String, kto: String, tekst: String) {
        val n = Notification.Builder(c, "chat").setSmallIcon(R.drawable.ic_zvonok)
            .setContentTitle(kto).setContentText(tekst)
            .addAction(Notification.Action.Builder(null, "Ответить", otvetMessendzhera)
                .addRemoteInput(RemoteInput.Builder("reply").build()).build())
            .build()
        // Each message gets a freshly created service whose onNotificationPosted is called
        // directly. paket serves as both package and opPkg, with id 1 and no tag.
        Robolectric.buildService(Slushatel::class.java).create().get().onNotificationPosted(
            StatusBarNotification(paket, paket, 1, null, 0, 0, 0, n, Process.myUserHandle(), 0L))
    }

    /**
     * Looks only at the newest posted notification, and gives null when it has no action with that
     * title; the check for a missing «Отправить» relies on this.
     */
    private fun knopka(nazvanie: String) =
        shadowOf(nm).allNotifications.last().actions.firstOrNull { it.title == nazvanie }

    private fun nazhat(nazvanie: String) {
        // !! fails the test at once if the button is missing. Idling the main looper lets what the
        // action started on the main thread finish before the asserts.
        knopka(nazvanie)!!.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun soobshchenieGostya() {
        napisat("com.whatsapp", "Иван Петров", "Какой пароль от вайфая?")
        val z = Zhurnal.vse(c).single()
        // "com.whatsapp" is recorded as "WhatsApp". The answer is the topic followed by the card's
        // Wi-Fi text.
        assertEquals(listOf("WhatsApp", "Иван Петров", "Wi-Fi", "Wi-Fi: Сеть Dom_5G, пароль 12345678", "predlozheno"),
            listOf(z.prilozhenie, z.kto, z.tema, z.otvet, z.status))
        val n = shadowOf(nm).allNotifications.single()
        assertEquals(listOf("Отправить", "Не то", "Не гость"), n.actions.map { it.title.toString() })
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)!!.contains("➡️ Wi-Fi: Сеть Dom_5G"))
        // A suggestion that has an answer goes to channel "predlozheniya"; one that needs the
        // owner goes to "chelovek", as checked below.
        assertEquals("predlozheniya", n.channelId)

        // A card without Wi-Fi: no answer, the owner is asked to fill it, and no «Отправить».
        Kvartiry.sohranit(c, listOf(mapOf("название" to "Луговая", "адрес" to "ул. Луговая, 7")))
        napisat("org.telegram.messenger", "Анна", "а вайфай какой?")
        // The tests expect Zhurnal.vse to list the newest record first.
        assertEquals("заполните у квартиры: Wi-Fi", Zhurnal.vse(c).first().problema)
        assertEquals(null, knopka("Отправить"))
        assertEquals("chelovek", shadowOf(nm).allNotifications.last().channelId)

        // Another app's notification leaves no record.
        napisat("com.example.pochta", "Банк", "Какой пароль от вайфая?")
        assertEquals(2, Zhurnal.vse(c).size)
    }

    @Test fun knopkiPredlozheniya() {
        napisat("com.whatsapp", "Иван Петров", "Какой пароль от вайфая?")
        nazhat("Отправить")
        // Robolectric keeps every broadcast sent through the Application. The last one with the
        // messenger's action is the reply, and its "reply" result holds the sent text.
        val otvet = shadowOf(c as Application).broadcastIntents.last { it.action == "messendzher.OTVET" }
        assertEquals("Wi-Fi: Сеть Dom_5G, пароль 12345678",
            RemoteInput.getResultsFromIntent(otvet)!!.getCharSequence("reply").toString())
        assertEquals("otpravleno", Zhurnal.vse(c).single().status)

        napisat("com.whatsapp", "Иван Петров", "Какой пароль от вайфая?")
        nazhat("Не то")
        assertEquals("propushcheno", Zhurnal.vse(c).first().status)

        napisat("com.whatsapp", "Сосед Пётр", "Какой пароль от вайфая?")
        nazhat("Не гость")
        napisat("com.whatsapp", "Сосед Пётр", "Какой пароль от вайфая?")
        // The three records are Иван's two and Пётр's first; after «Не гость», Пётр's second
        // message adds none.
        assertEquals(3, Zhurnal.vse(c).size)

        rule.onNodeWithText("Ещё").performClick()
        rule.onNodeWithText("Сосед Пётр").performScrollTo().assertExists()
        rule.onNodeWithText("Убрать").performScrollTo().performClick()
        rule.onNodeWithText("Сосед Пётр").assertDoesNotExist()
        napisat("com.whatsapp", "Сосед Пётр", "Какой пароль от вайфая?")
        // Once «Убрать» takes Пётр off the list under «Ещё», his next message is logged again,
        // making 4.
        assertEquals(4, Zhurnal.vse(c).size)
    }

    @Test fun samObnovlyaetBroniIProveryaetObnovleniya() {
        Shifr.polozhit(c, "rc_login", "hozyain@example.ru")
        Shifr.polozhit(c, "rc_parol", "parol 1")
        okr.rc.kvartira(1, "Луговая 7")
        val d = LocalDate.now()
        fun sobytie(id: Long) = JSONObject().put("id", id).put("status", "booked").put("begin_date", d.toString())
            .put("end_date", d.plusDays(2).toString()).put("client", JSONObject().put("fio", "Гость $id"))
        okr.rc.sobytie(1, sobytie(1))
        val broni = c.getSharedPreferences("broni", 0)
        val obnovlenie = c.getSharedPreferences("obnovlenie", 0)
        // The update check comes after the bookings' in the same background run: its time marks the run's end.
        rule.waitUntil(10_000) { obnovlenie.getLong("provereno", 0) > 0 } // the start's own check is done
        // Backdates "provereno" by six hours and 1 ms, and "obnovleno_rc" by proshloBroni when
        // that is positive. It then posts a message, waits until "provereno" moves past bylo (the
        // end of the background run), and returns the number of stored bookings.
        fun soobshchenie(proshloBroni: Long): Int {
            val bylo = System.currentTimeMillis() - 6 * 3_600_000L - 1
            obnovlenie.edit().putLong("provereno", bylo).commit()
            if (proshloBroni > 0) broni.edit().putLong("obnovleno_rc", System.currentTimeMillis() - proshloBroni).commit()
            napisat("com.whatsapp", "Иван Петров", "Спасибо!")
            rule.waitUntil(10_000) { obnovlenie.getLong("provereno", 0) > bylo }
            return Broni.vse(c).size
        }
        assertEquals(1, soobshchenie(0))
        okr.rc.sobytie(1, sobytie(2))
        // With a second event added, a refresh 29 minutes back (1,740,000 ms) still leaves one
        // booking, so nothing was fetched. At 31 minutes (1,860,000 ms) the fetch runs and both
        // events arrive.
        assertEquals(1, soobshchenie(29 * 60_000L))
        assertEquals(2, soobshchenie(31 * 60_000L))
    }
}

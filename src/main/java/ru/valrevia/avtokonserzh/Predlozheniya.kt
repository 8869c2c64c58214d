/*
 * Handles each incoming chat message in a fixed order. Chats that are not guests are dropped
 * first. Otherwise a reply is built from the booking and apartment data, written to the journal
 * and sent to the reports. A notification with buttons is then shown. The messenger's "Reply"
 * action is kept in memory, keyed by the journal id. When the "Send" button is pressed, Priemnik
 * reads the reply text from the journal and passes it to otpravit, which fills that action's
 * RemoteInput. Sending works only in the same process run that stored the action.
 */
package ru.valrevia.avtokonserzh

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import org.json.JSONObject

/**
 * Предложенные ответы на сообщения из чатов: журнал, уведомления с кнопками
 * и отправка через кнопку «Ответить» исходного уведомления мессенджера.
 */
object Predlozheniya {

    /**
     * Broadcast action shared by every notification button; knopka puts it on the intent and
     * Priemnik receives it.
     */
    const val DEYSTVIE = "ru.valrevia.avtokonserzh.DEYSTVIE"

    private const val KANAL = "predlozheniya"

    // Память только на этот запуск: id записи журнала → кнопка «Ответить».
    private val otvetit = HashMap<Long, Notification.Action>()

    // Поля квартиры, значения которых маскируются в отчётах.
    private val SKRYVAT = listOf(
        "реквизиты", "вайфай",
        "инструкция_заезда",
    )

    /**
     * Чаты, в имени которых есть одна из этих строк, гостями не считаются.
     */
    val NE_GOSTI_PO_UMOLCHANIYU = listOf("daily_digs", "valrevia")

    /**
     * The built-in strings are matched as substrings of the lowercased name, so "Daily_Digs news"
     * counts as not a guest. Names added by hand must match exactly, including case.
     */
    fun neGost(c: Context, kto: String): Boolean {
        if (NE_GOSTI_PO_UMOLCHANIYU.any { kto.lowercase().contains(it) }) return true
        val prefs = c.getSharedPreferences("ne_gosti", Context.MODE_PRIVATE)
        return (prefs.getStringSet("spisok", emptySet()) ?: emptySet()).contains(kto)
    }

    /**
     * apply() writes in the background. Adding a name that is already stored writes an unchanged
     * set.
     */
    fun dobavitNeGostya(c: Context, kto: String) {
        val prefs = c.getSharedPreferences("ne_gosti", Context.MODE_PRIVATE)
        val novyy = (prefs.getStringSet("spisok", emptySet()) ?: emptySet()).toHashSet()
        novyy.add(kto)
        // Набор из SharedPreferences менять нельзя — пишем копию.
        prefs.edit().putStringSet("spisok", novyy).apply()
    }

    /**
     * Removing a name that is not in the set just writes the same set back.
     */
    fun ubratNeGostya(c: Context, kto: String) {
        val prefs = c.getSharedPreferences("ne_gosti", Context.MODE_PRIVATE)
        val novyy = (prefs.getStringSet("spisok", emptySet()) ?: emptySet()).toHashSet()
        novyy.remove(kto)
        prefs.edit().putStringSet("spisok", novyy).apply()
    }

    /**
     * Returns an empty list when nothing has been stored yet.
     */
    fun spisokNeGostey(c: Context) =
        (c.getSharedPreferences("ne_gosti", Context.MODE_PRIVATE)
            .getStringSet("spisok", emptySet()) ?: emptySet()).sorted()

    // ------------------------------- новое сообщение

    private class Itog(
        val otvet: String?,
        val problema: String,
        val bron: Bron?,
        val kakNashli: String,
        val kartochka: String,
        val kv: Map<String, String>,
    )

    // Сборка ответа без показа: общая для novoe и smenitBron.
    private fun sobrat(
        c: Context,
        prilozhenie: String,
        kto: String,
        tema: Tema?,
        bronVruchnuyu: Bron? = null,
    ): Itog {
        // bronVruchnuyu — бронь, которую человек выбрал сам; иначе ищем по чату.
        val (bron, kakNashli) = bronVruchnuyu?.to("выбрана вручную")
            ?: Broni.dlyaChata(c, prilozhenie, kto)
        val (kv, kartochka) = Kvartiry.dlyaBroni(c, bron)

        var otvet: String? = null
        // There are three outcomes. An unknown topic gets a warning. A topic with no template text
        // at all gets "ответ не нужен", which novoe checks by exact string. Otherwise the template
        // is filled in. An empty problema means the reply is ready.
        val problema =
            if (tema == null) "тема не узнана — ответьте сами"
            else if (tema.otvet.isEmpty() && Otvety.tekst(c, tema).isEmpty()) {
                "ответ не нужен"
            } else {
                val r = Kvartiry.podstavit(Otvety.tekst(c, tema), kv)
                otvet = r.first
                if (otvet != null) "" else {
                    // Если у квартиры нет своих полей, кроме взятых из брони,
                    // показываем карточку; иначе — каких полей не хватает.
                    val vsego = kv.keys.count { it !in Kvartiry.IZ_BRONI }
                    if (vsego == 0) kartochka
                    else "заполните у квартиры: " + r.second.joinToString(", ") { Kvartiry.podpis(it) }
                }
            }
        return Itog(otvet, problema, bron, kakNashli, kartochka, kv)
    }

    /**
     * Flow: the non-guest filter, then building the reply, the journal, the report, storing the
     * action, and finally the notification. Each later step uses the journal id returned here.
     */
    fun novoe(
        c: Context,
        prilozhenie: String,
        kto: String,
        tekst: String,
        tema: Tema?,
        deystvie: Notification.Action?,
    ) {
        // Nothing is journaled or reported for chats that are not guests.
        if (neGost(c, kto)) return

        // Журнал пишется всегда, даже если уведомление не показываем.
        val itog = sobrat(c, prilozhenie, kto, tema)

        // The returned id becomes the key in otvetit, the notification id and the base of the
        // button request codes.
        val id = Zhurnal.dobavit(
            c, Zhurnal.Zapis(
                0L, System.currentTimeMillis(),
                prilozhenie, kto, tekst,
                tema?.nazvanie ?: "", itog.otvet ?: "",
                itog.problema,
                if (itog.otvet != null) "predlozheno" else "net_otveta",
                tema?.zvat == true,
                itog.bron?.klyuch ?: "", itog.bron?.kratko() ?: "",
                itog.kakNashli,
            )
        )

        // Reporting happens before the "ответ не нужен" check, so every journaled message is also
        // reported.
        otchet(c, "soobshchenie", id, prilozhenie, kto, tekst, tema, itog, deystvie != null)

        // For messages that need no reply, no notification is shown and the messenger's action is
        // not stored.
        if (itog.problema == "ответ не нужен") return

        // Кнопку запоминаем до показа уведомления.
        if (deystvie != null) {
            synchronized(otvetit) {
                // The action must be stored before pokazat runs, because pressing "Send" looks it
                // up by id. If there are more than 200 entries, the lowest ids are dropped: with
                // 201 entries the smallest one goes.
                otvetit[id] = deystvie
                // Держим последние двести.
                if (otvetit.size > 200) otvetit.keys.sorted().take(otvetit.size - 200).forEach(otvetit::remove)
            }
        }
        // The "Send" button is offered only when the messenger notification had a reply action.
        pokazat(c, id, prilozhenie, kto, tekst, tema, itog, deystvie != null)
    }

    // ---------------------------- поменять бронь у записи
    //
    // Привязывает чат к выбранной брони и пересобирает ответ для записи журнала.
    fun smenitBron(c: Context, id: Long, klyuchBroni: String): Zhurnal.Zapis? {
        // Returns null and changes nothing if either the journal entry or the booking key is not
        // found.
        val zap = Zhurnal.naiti(c, id) ?: return null
        val bron = Broni.vse(c).firstOrNull { it.klyuch == klyuchBroni } ?: return null
        // The chat is linked to the booking so that later messages from it find the booking.
        Broni.privyazat(c, zap.prilozhenie, zap.kto, bron.klyuch)

        // The topic is found again by its stored name. If no topic has that name, tema is null and
        // the reply becomes "тема не узнана".
        val itog = sobrat(c, zap.prilozhenie, zap.kto, Temy.VSE.firstOrNull { it.nazvanie == zap.tema }, bronVruchnuyu = bron)
        // An entry that was already sent keeps its "otpravleno" status, even though the reply is
        // rebuilt.
        val obnovlennaya = zap.copy(
            otvet = itog.otvet ?: "", problema = itog.problema,
            status = if (zap.status == "otpravleno") zap.status
                     else if (itog.otvet != null) "predlozheno" else "net_otveta",
            bron = bron.klyuch, bronKratko = bron.kratko(), kakNashli = itog.kakNashli,
        )
        Zhurnal.zamenit(c, obnovlennaya)
        // The report shows the previous and the new booking and the masked reply.
        Otchety.sobytie(c, "smenit_bron", JSONObject()
            .put("id", id).put("bron", bron.klyuch).put("bylo", zap.bron)
            .put("otvet", skryt(itog.otvet ?: "", itog.kv)).put("problema", itog.problema))
        return obnovlennaya
    }

    // Маскирует в ответе значения полей из SKRYVAT перед отправкой в отчёты.
    fun skryt(otvet: String, kv: Map<String, String>): String {
        // Each masked value is trimmed and then replaced everywhere in the text. For example,
        // "вайфай" = " abc12345 " turns "Пароль abc12345" into "Пароль ‹…›". A value of two
        // characters is left alone.
        var s = otvet
        for (k in SKRYVAT) {
            val v = kv[k]?.trim() ?: continue
            // Значения короче трёх символов не маскируем.
            if (v.length >= 3) s = s.replace(v, "‹…›")
        }
        return s
    }

    /**
     * Builds the report for a new message. The reply goes through skryt, and estKnopka records
     * whether a reply action was available.
     */
    private fun otchet(
        c: Context, chto: String, id: Long,
        prilozhenie: String, kto: String, tekst: String,
        tema: Tema?, itog: Itog, estKnopka: Boolean,
    ) = Otchety.sobytie(c, chto, JSONObject()
        .put("id", id).put("prilozhenie", prilozhenie).put("kto", kto).put("tekst", tekst)
        .put("tema", tema?.ident ?: "")
        .put("otvet", skryt(itog.otvet ?: "", itog.kv)).put("problema", itog.problema)
        .put("bron", itog.bron?.klyuch ?: "").put("kakNashli", itog.kakNashli)
        .put("kartochka", itog.kartochka).put("estKnopka", estKnopka)
    )

    // Два канала: обычные предложения и более громкий — когда нужен человек.
    private fun kanaly(c: Context) {
        // Called every time before notifying. Creating a channel that already exists does not
        // change its importance.
        val nm = c.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(KANAL, "Предложенные ответы", NotificationManager.IMPORTANCE_DEFAULT))
        nm.createNotificationChannel(
            NotificationChannel(KANAL_CHELOVEK, "Нужен человек", NotificationManager.IMPORTANCE_HIGH))
    }
    private const val KANAL_CHELOVEK = "chelovek"

    /**
     * The request code id*10+nomer gives each button of each entry its own PendingIntent. For
     * example, id 7 with nomer 2 gives 72. FLAG_UPDATE_CURRENT refreshes the extras when a code is
     * reused.
     */
    private fun knopka(c: Context, id: Long, chto: String, kto: String, nomer: Int): PendingIntent {
        val intent = Intent(c, Priemnik::class.java).setAction(DEYSTVIE)
            .putExtra("id", id).putExtra("chto", chto).putExtra("kto", kto)
        return PendingIntent.getBroadcast(
            c, (id * 10 + nomer).toInt(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    // mozhnoOtpravit — есть ли у исходного уведомления кнопка «Ответить»;
    // без неё кнопку «Отправить» не показываем.
    private fun pokazat(
        c: Context, id: Long,
        prilozhenie: String, kto: String, tekst: String,
        tema: Tema?, itog: Itog, mozhnoOtpravit: Boolean,
    ) {
        kanaly(c)
        val otvet = itog.otvet
        val problema = itog.problema
        // A human is needed when the topic asks for one or when no reply was built. This picks the
        // high-importance channel.
        val chelovek = (tema?.zvat == true) || otvet == null

        val body = buildString {
            // Входящий текст обрезаем до 300 символов.
            append("«"); append(tekst.take(300)); append("»")
            if (tema != null) append("\nТема: ${tema.nazvanie}")
            // If there is a booking, its short text is shown with how it was found; otherwise only
            // how it was found.
            append("\n📅 ${itog.bron?.kratko()?.let { k -> "$k — ${itog.kakNashli}" } ?: itog.kakNashli}")
            // The debt line appears only when dolg is greater than zero.
            itog.bron?.dolg?.takeIf { it > 0 }?.let {
                append("\n💰 RC: долг ${Kvartiry.rubli(it)} ₽ — проверьте, гостю не пишу")
            }
            if (otvet != null) append("\n\n➡️ $otvet")
            if (problema.isNotEmpty()) append("\n\n⚠️ $problema")
            if (otvet != null && !mozhnoOtpravit)
                append("\n\n(у этого уведомления нет кнопки «Ответить» — скопируйте ответ в приложении)")
        }

        // Tapping any of these notifications opens the main screen; all of them share request code
        // 1.
        val tap = PendingIntent.getActivity(c, 1,
            Intent(c, GlavnayaActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = Notification.Builder(c, if (chelovek) KANAL_CHELOVEK else KANAL)
            .setSmallIcon(R.drawable.ic_zvonok)
            .setContentTitle("${if (tema?.zvat == true) "🔴" else "💬"} $kto · $prilozhenie")
            .setContentText(otvet ?: problema)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(tap).setAutoCancel(true)

        // "Send" needs both a reply and a stored messenger action. "Не то" and "Не гость" are
        // always added.
        if (otvet != null && mozhnoOtpravit) builder.addAction(Notification.Action.Builder(
            null, "Отправить", knopka(c, id, "otpravit", kto, 1)).build())
        builder.addAction(Notification.Action.Builder(
            null, "Не то", knopka(c, id, "propustit", kto, 2)).build())
        builder.addAction(Notification.Action.Builder(
            null, "Не гость", knopka(c, id, "ne_gost", kto, 3)).build())

        // The notification id is id.toInt(), the same value that Priemnik cancels.
        c.getSystemService(NotificationManager::class.java).notify(id.toInt(), builder.build())
    }

    // ---------------------------------------------- отправка

    fun otpravit(c: Context, id: Long, tekst: String): String {
        // The action is missing after a restart, after trimming, or after it has already been
        // sent.
        val action = synchronized(otvetit) { otvetit[id] }
        if (action == null)
            return "Уведомление мессенджера уже закрыто — ответьте из самого чата"
        return try {
            val intent = Intent()
            val results = Bundle()
            // The same text goes into every RemoteInput of the action. Sending the action's intent
            // delivers it to the messenger as if the user had typed it.
            for (ri in action.remoteInputs) results.putCharSequence(ri.resultKey, tekst)
            RemoteInput.addResultsToIntent(action.remoteInputs, intent, results)
            action.actionIntent.send(c, 0, intent)
            // Removed only after success, so a second send gets the "already closed" message.
            // After a failure the entry stays, so sending can be tried again.
            synchronized(otvetit) { otvetit.remove(id) }
            Zhurnal.status(c, id, "otpravleno")
            Otchety.sobytie(c, "knopka", JSONObject().put("id", id).put("chto", "otpravit").put("itog", "ok"))
            "Отправлено"
        } catch (e: Throwable) {
            Otchety.sobytie(c, "oshibka", JSONObject().put("id", id).put("gde", "otpravit").put("chto", e.toString().take(300)))
            "Не ушло: ${e.javaClass.simpleName}"
        }
    }

    // Есть ли ещё кнопка «Ответить» для записи id.
    fun mozhnoOtpravit(id: Long): Boolean = synchronized(otvetit) { id in otvetit }

    /**
     * Handles the three notification buttons using the id and chto extras that knopka put on the
     * intent.
     */
    class Priemnik : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // If the id extra is missing, it defaults to 0.
            val id = i.getLongExtra("id", 0L)
            when (i.getStringExtra("chto")) {
                "otpravit" -> {
                    // Текст ответа берём из журнала.
                    val itog = Zhurnal.naiti(c, id)?.otvet?.takeIf { it.isNotEmpty() }
                        ?.let { otpravit(c, id, it) }
                        ?: "Ответ не найден"
                    // Shows either the result of otpravit or "Ответ не найден" when the journal
                    // has no reply text.
                    Toast.makeText(c, itog, Toast.LENGTH_SHORT).show()
                }
                "ne_gost" -> {
                    dobavitNeGostya(c, i.getStringExtra("kto") ?: "")
                    Zhurnal.status(c, id, "ne_gost")
                    Otchety.sobytie(c, "knopka", JSONObject().put("id", id).put("chto", "ne_gost"))
                    Toast.makeText(c, "Этот чат больше не разбираю", Toast.LENGTH_SHORT).show()
                }
                "propustit" -> Zhurnal.status(c, id, "propushcheno").also {
                    Otchety.sobytie(c, "knopka", JSONObject().put("id", id).put("chto", "ne_to"))
                }
            }
            // The notification is cancelled after every button, including an unknown chto.
            c.getSystemService(NotificationManager::class.java).cancel(id.toInt())
        }
    }
}

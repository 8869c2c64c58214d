/*
 * onNotificationPosted turns a messenger notification into a guest message. The package picks the
 * messenger name, the title is the sender, the newest message text is the body, and the first
 * action with a remote input becomes the reply target. The message goes to Predlozheniya.novoe
 * with the theme from Temy.uznat. A new thread then runs samProverit, which refreshes bookings and
 * sends queued reports when either connection is due, and starts an update check when the last one
 * is six hours old.
 */
package ru.valrevia.avtokonserzh

import android.app.Notification
import android.content.Context
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Слушает уведомления мессенджеров: сообщение гостя уходит в Predlozheniya.novoe.
 * Заодно сам обновляет брони раз в 30 минут и проверяет обновления раз в 6 часов.
 */
class Slushatel : NotificationListenerService() {

    companion object {
        /** Пакет мессенджера → как он называется в приложении. */
        val MESSENDZHERY = mapOf(
            "org.telegram.messenger" to "Telegram",
            "org.telegram.messenger.web" to "Telegram",
            "org.thunderdog.challegram" to "Telegram",
            "com.whatsapp" to "WhatsApp",
            "com.whatsapp.w4b" to "WhatsApp",
            "ru.oneme.app" to "MAX",
            "com.avito.android" to "Авито",
        )

        /**
         * 30 minutes is 1,800,000 ms; the update interval below is 21,600,000 ms.
         */
        private const val BRONI_RAZ_V = 30 * 60 * 1000L
        private const val OBNOVLENIE_RAZ_V = 6 * 60 * 60 * 1000L
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val prilozhenie = MESSENDZHERY[sbn.packageName] ?: return
        val n = sbn.notification
        // A group summary repeats messages already posted on their own, so it is skipped.
        if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        val e = n.extras
        val kto = e.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: return
        // В уведомлении-переписке берём самое новое сообщение.
        val tekst = ((e.getParcelableArray(Notification.EXTRA_MESSAGES)?.lastOrNull() as? Bundle)
            ?.getCharSequence("text") ?: e.getCharSequence(Notification.EXTRA_TEXT))?.toString() ?: return
        // May be null; the message is still passed on, without a way to reply.
        val otvetit = n.actions?.firstOrNull { !it.remoteInputs.isNullOrEmpty() }
        val c = applicationContext
        Predlozheniya.novoe(c, prilozhenie, kto, tekst, Temy.uznat(tekst), otvetit)
        Thread { samProverit(c) }.start()
    }

    private fun samProverit(c: Context) {
        val seychas = System.currentTimeMillis()
        val rc = Podklyucheniya.estRc(c) && seychas - Broni.obnovleno(c, "rc") >= BRONI_RAZ_V
        val bnovo = Podklyucheniya.estBnovo(c) && seychas - Broni.obnovleno(c, "bnovo") >= BRONI_RAZ_V
        if (rc || bnovo) {
            Podklyucheniya.obnovit(c)
            Otchety.otoslat(c)
        }
        // This is the same file and key that Obnovlenie.proverit stamps. It is 0 when no check has
        // run yet, so the first message triggers a check.
        val provereno = c.getSharedPreferences("obnovlenie", Context.MODE_PRIVATE).getLong("provereno", 0L)
        if (seychas - provereno >= OBNOVLENIE_RAZ_V) Obnovlenie.proverit(c)
    }
}

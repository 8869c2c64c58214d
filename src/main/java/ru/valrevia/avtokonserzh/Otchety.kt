/*
 * sobytie appends events under zamok while reporting is on. otoslat takes a snapshot under the
 * same lock and posts it outside the lock as {"sobytiya": [...]}. On a 2xx status it rewrites the
 * queue without the sent items. Every change is a read-modify-write of one JSON string, so both
 * writers hold zamok to avoid losing each other's events. The address is read at every send, so a
 * changed system property applies to the next call.
 */
package ru.valrevia.avtokonserzh

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Отчёты разработчику: пока включены, события копятся очередью в SharedPreferences
 * и отправляются пачкой. Принятое сервером убирается из очереди,
 * при любой неудаче очередь остаётся до следующей отправки.
 */
object Otchety {

    private const val PREFS = "otchety"
    private const val ADRES = "https://valrevia.ru/avtokonserzh/otchety"
    private const val OCHERED_MAKS = 500
    private val zamok = Any()

    // Системное свойство, если задано, направляет отчёты на другой адрес (заглушку на этой машине).
    private val adres get() = System.getProperty("avtokonserzh.otchety") ?: ADRES

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun vklyucheny(c: Context) = prefs(c).getBoolean("vklyucheny", false)

    fun vklyuchit(c: Context, vkl: Boolean) {
        prefs(c).edit().putBoolean("vklyucheny", vkl).apply()
    }

    /**
     * A damaged stored string yields an empty queue rather than an exception.
     */
    private fun ochered(c: Context): JSONArray =
        try { JSONArray(prefs(c).getString("ochered", "[]")) } catch (_: Throwable) { JSONArray() }

    private fun zapisat(c: Context, spisok: List<Any>) {
        val arr = JSONArray()
        // Очередь ограничена: при переполнении уходят самые старые события.
        spisok.takeLast(OCHERED_MAKS).forEach { arr.put(it) }
        prefs(c).edit().putString("ochered", arr.toString()).apply()
    }

    fun sobytie(c: Context, chto: String, dannye: JSONObject) {
        // While reporting is off, nothing is queued at all.
        if (!vklyucheny(c)) return
        val sobytie = JSONObject().put("vremya", System.currentTimeMillis()).put("chto", chto).put("dannye", dannye)
        synchronized(zamok) {
            val arr = ochered(c)
            zapisat(c, List(arr.length()) { arr.get(it) } + sobytie)
        }
    }

    fun zapusk(c: Context, dostup: Boolean) =
        sobytie(c, "zapusk", JSONObject().put("dostup", dostup)
            .put("versiya", c.packageManager.getPackageInfo(c.packageName, 0).versionName))

    /** Отправить очередь; вызывать не из главного потока. */
    fun otoslat(c: Context) {
        if (!vklyucheny(c)) return
        // The network call runs after the lock is released, so sobytie can add events during a
        // send.
        val pachka = synchronized(zamok) { ochered(c) }
        if (pachka.length() == 0) return
        val kod = Podklyucheniya.zapros("POST", adres, telo = JSONObject().put("sobytiya", pachka).toString()).kod
        if (kod !in 200..299) return
        // Убираем только отправленные: пришедшие за время отправки остаются.
        val otpravleno = List(pachka.length()) { pachka.get(it).toString() }.toSet()
        synchronized(zamok) {
            val arr = ochered(c)
            zapisat(c, List(arr.length()) { arr.get(it) }.filter { it.toString() !in otpravleno })
        }
    }
}

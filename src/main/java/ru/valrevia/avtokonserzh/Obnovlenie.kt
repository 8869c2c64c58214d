/*
 * proverit reads the installed version on the calling thread, then on a new thread fetches and
 * parses the release list, stamps the check time, keeps only releases newer than the installed one
 * and sorts them newest first. It then posts the result to the main looper, where novye and
 * sostoyanie are written. sravnit is the one ordering used for both the filter and the sort. A
 * failed fetch or parse changes only sostoyanie, so novye keeps the list from the last successful
 * check.
 */
package ru.valrevia.avtokonserzh

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray

/**
 * Проверка обновлений: список выпусков с сервера, новые — те, что новее установленной версии.
 * novye и sostoyanie — состояние Compose, экран следит за ними.
 */
object Obnovlenie {

    private const val ADRES = "https://valrevia.ru/avtokonserzh/obnovleniya.json"

    // Системное свойство, если задано, направляет проверку на другой адрес (заглушку на этой машине).
    private val adres get() = System.getProperty("avtokonserzh.obnovlenie") ?: ADRES

    /** Строки о новых выпусках: «версия — что нового». */
    var novye by mutableStateOf(listOf<String>())
        private set

    /** Чем кончилась последняя проверка. */
    var sostoyanie by mutableStateOf("")
        private set

    /** Проверяет в фоне; время проверки запоминается в "obnovlenie" под "provereno". */
    fun proverit(c: Context) {
        val prefs = c.applicationContext.getSharedPreferences("obnovlenie", Context.MODE_PRIVATE)
        // A missing versionName becomes "", which sravnit reads as version 0, so every release
        // above 0 counts as new.
        val ustanovlena = c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: ""
        Thread {
            // Выпуски: JSON-массив объектов {"versiya": "0.4", "chto": "что нового"}.
            val vypuski = try {
                val arr = JSONArray(Podklyucheniya.zapros("GET", adres).telo)
                (0 until arr.length()).map { arr.getJSONObject(it) }
            } catch (_: Throwable) { null }
            // Stamped whether or not the fetch worked. Slushatel compares this value with its
            // six-hour interval, so a failed check also waits six hours.
            prefs.edit().putLong("provereno", System.currentTimeMillis()).apply()
            val svezhie = vypuski?.filter { sravnit(it.optString("versiya"), ustanovlena) > 0 }
                ?.sortedWith { a, b -> sravnit(b.optString("versiya"), a.optString("versiya")) }
            // Compose state is written only on the main thread, so the result is posted there.
            Handler(Looper.getMainLooper()).post {
                if (svezhie == null) {
                    sostoyanie = "Не удалось проверить обновления — нет связи с сервером"
                } else {
                    novye = svezhie.map { "${it.optString("versiya")} — ${it.optString("chto")}" }
                    sostoyanie = if (svezhie.isEmpty()) "Установлена последняя версия $ustanovlena"
                    else "Вышла версия ${svezhie[0].optString("versiya")} — обновите приложение"
                }
            }
        }.start()
    }

    /** Сравнение версий по числам через точку: "0.10" новее "0.9". */
    private fun sravnit(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val r = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (r != 0) return r
        }
        return 0
    }
}

/*
 * Keeps a newest-first log of records capped at ZAPISEY_MAKS, stored as one JSON array string in
 * SharedPreferences. Each change (add, status update, replace, clear) takes zamok, reads the whole
 * array through chitat, edits it and writes it back through pisat. Writing also bumps versiya on
 * the main thread, so Compose readers call vse or naiti again. Ids come from a separate counter
 * kept in the same preferences.
 */
package ru.valrevia.avtokonserzh

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.min

// Журнал обращений: записи хранятся JSON-массивом в SharedPreferences,
// новые сверху, не больше ZAPISEY_MAKS штук.
object Zhurnal {
    private const val PREFS = "zhurnal"
    private const val ZAPISEY_MAKS = 200
    /**
     * Serializes the read-modify-write sequences of the changing methods, so two of them cannot
     * lose each other's edits in this process.
     */
    private val zamok = Any()

    // Меняется при любой записи в журнал, чтобы Compose мог перечитать его.
    var versiya by mutableIntStateOf(0)

    data class Zapis(
        val id: Long,
        val vremya: Long,
        val prilozhenie: String,
        val kto: String,
        val tekst: String,
        val tema: String,
        val otvet: String,
        val problema: String,
        val status: String,
        val chelovek: Boolean,
        val bron: String = "",
        val bronKratko: String = "",
        val kakNashli: String = ""
    )

    /**
     * The opt getters turn missing keys into 0, an empty string or false, so entries stored
     * without the bron fields still parse.
     */
    private fun izJson(o: JSONObject) = Zapis(
        id = o.optLong("id"),
        vremya = o.optLong("vremya"),
        prilozhenie = o.optString("prilozhenie"),
        kto = o.optString("kto"),
        tekst = o.optString("tekst"),
        tema = o.optString("tema"),
        otvet = o.optString("otvet"),
        problema = o.optString("problema"),
        status = o.optString("status"),
        chelovek = o.optBoolean("chelovek"),
        bron = o.optString("bron"),
        bronKratko = o.optString("bronKratko"),
        kakNashli = o.optString("kakNashli")
    )

    private fun vJson(z: Zapis) = JSONObject()
        .put("id", z.id).put("vremya", z.vremya).put("prilozhenie", z.prilozhenie)
        .put("kto", z.kto).put("tekst", z.tekst).put("tema", z.tema).put("otvet", z.otvet)
        .put("problema", z.problema).put("status", z.status).put("chelovek", z.chelovek)
        .put("bron", z.bron).put("bronKratko", z.bronKratko).put("kakNashli", z.kakNashli)

    /**
     * Any read or parse failure gives an empty array, so a corrupt stored value reads as an empty
     * log and is overwritten on the next write.
     */
    private fun chitat(kontekst: Context): JSONArray {
        return runCatching {
            val sohr = kontekst.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            JSONArray(sohr.getString("zapisi", "[]"))
        }.getOrElse { JSONArray() }
    }

    private fun pisat(kontekst: Context, massiv: JSONArray) {
        val sohr = kontekst.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next chitat already sees this array.
        sohr.edit().putString("zapisi", massiv.toString()).apply()
        // Версия увеличивается в главном потоке.
        Handler(Looper.getMainLooper()).post { versiya++ }
    }

    // Добавляет запись сверху. Возвращает её id.
    fun dobavit(kontekst: Context, zapis: Zapis): Long = synchronized(zamok) {
        val sohr = kontekst.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Ids start at 1, and ochistit never resets this counter, so ids stay unique after
        // clearing.
        val id = sohr.getLong("sled_id", 1L)
        sohr.edit().putLong("sled_id", id + 1).apply()
        val massiv = chitat(kontekst)
        val novyj = JSONArray().put(vJson(zapis.copy(id = id)))
        // The new entry plus at most 199 old ones keeps the total at 200. With 200 stored, the one
        // at index 199 is dropped.
        for (i in 0 until min(massiv.length(), ZAPISEY_MAKS - 1)) novyj.put(massiv.get(i))
        pisat(kontekst, novyj)
        id
    }

    fun vse(kontekst: Context): List<Zapis> {
        val massiv = chitat(kontekst)
        return (0 until massiv.length()).map { izJson(massiv.getJSONObject(it)) }
    }

    /**
     * Parses the full list on each call and returns null if the id is absent, for example after it
     * was trimmed away.
     */
    fun naiti(kontekst: Context, id: Long): Zapis? = vse(kontekst).firstOrNull { it.id == id }

    // Меняет только статус записи.
    fun status(kontekst: Context, id: Long, status: String) = synchronized(zamok) {
        val massiv = chitat(kontekst)
        for (i in 0 until massiv.length()) {
            val o = massiv.getJSONObject(i)
            // Changes the object inside massiv in place, so writing massiv saves it. An unknown id
            // still rewrites the array and bumps versiya.
            if (o.optLong("id") == id) o.put("status", status)
        }
        pisat(kontekst, massiv)
    }

    // Заменяет запись с тем же id.
    fun zamenit(kontekst: Context, zapis: Zapis) = synchronized(zamok) {
        val massiv = chitat(kontekst)
        for (i in 0 until massiv.length()) {
            // Replaces the whole object, so every field of zapis, defaults included, overwrites
            // the stored values.
            if (massiv.getJSONObject(i).optLong("id") == zapis.id) massiv.put(i, vJson(zapis))
        }
        pisat(kontekst, massiv)
    }

    /**
     * Leaves sled_id untouched.
     */
    fun ochistit(kontekst: Context) = synchronized(zamok) { pisat(kontekst, JSONArray()) }
}

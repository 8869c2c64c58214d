package ru.valrevia.avtokonserzh

import android.content.Context
import java.time.LocalDate
import org.json.JSONArray
import kotlin.math.abs

/**
 * Хранилище броней и подбор брони для чата.
 * Приоритет при выборе: 1) ручная привязка, 2) телефон гостя,
 * 3) совпадение имени гостя, 4) ничего (неоднозначно — выбор вручную).
 */
object Broni {

    private const val PREFS = "broni"

    /** Окно выбора: заезд не сильно в будущем и выезд не сильно в прошлом. */
    private const val DO_ZAEZDA_DNEY = 45L
    private const val POSLE_VYEZDA_DNEY = 2L

    // ---------- хранилище броней ----------

    fun vse(c: Context): List<Bron> {
        val arr = try { JSONArray(
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("spisok", "[]")
        ) } catch (_: Throwable) { JSONArray() }
        return (0 until arr.length()).map { Bron.izJson(arr.getJSONObject(it)) }
    }

    /** Подменить все брони одного источника новым списком. */
    fun zamenit(c: Context, istochnik: String, novye: List<Bron>) {
        // A booking's source is the "source:" prefix of its key. Bookings from other sources are
        // kept as they are.
        val sohranit = vse(c).filterNot { it.klyuch.startsWith("$istochnik:") }
        val arr = JSONArray()
        (sohranit + novye).forEach { arr.put(it.json()) }
        // The list and the refresh time are written in one edit, so they are saved together.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("spisok", arr.toString())
            .putLong("obnovleno_$istochnik", System.currentTimeMillis())
            .apply()
    }

    /**
     * 0 means this source was never refreshed.
     */
    fun obnovleno(c: Context, istochnik: String): Long =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("obnovleno_$istochnik", 0L)

    // ---------- ручная привязка ----------

    private fun klyuchChata(prilozhenie: String, kto: String) = "$prilozhenie|$kto"

    fun privyazat(c: Context, prilozhenie: String, kto: String, bron: String) {
        c.getSharedPreferences("svyazi", Context.MODE_PRIVATE).edit()
            .putString(klyuchChata(prilozhenie, kto), bron).apply()
    }

    fun privyazka(c: Context, prilozhenie: String, kto: String): String? =
        c.getSharedPreferences("svyazi", Context.MODE_PRIVATE)
            .getString(klyuchChata(prilozhenie, kto), null)

    // ---------- подбор ----------

    /**
     * Найти бронь для чата. Возвращает пару (бронь или null, пояснение-источник).
     * @param kto телефон или имя контакта.
     */
    fun dlyaChata(c: Context, prilozhenie: String, kto: String): Pair<Bron?, String> {
        val vse = vse(c)
        // 1) ручная привязка — решение пользователя, главнее всего
        privyazka(c, prilozhenie, kto)?.let { ruchnoy ->
            vse.find { it.klyuch == ruchnoy }?.let { return it to "привязана вручную" }
        }
        return naiti(vse, kto, LocalDate.now())
    }

    /**
     * Подбор брони по нику/телефону среди броней в окне дат.
     *  1) последние 10 цифр телефона из ника;
     *  2) совпадение слов имени гостя — берутся брони с наибольшим числом совпавших слов;
     *  3) иначе null — выбор вручную.
     * @return (бронь или null, источник — объясняет, как взяли)
     */
    fun naiti(broni: List<Bron>, kto: String, segodnya: LocalDate): Pair<Bron?, String> {
        // брони в окне дат
        val okno = broni.filter { b ->
            val zaezd = data(b.zaezd)
            val vyezd = data(b.vyezd)
            // Bookings with unparseable dates never enter the window. If today is day 100,
            // check-out must be day 98 or later and check-in day 145 or earlier.
            zaezd != null && vyezd != null &&
                !vyezd.isBefore(segodnya.minusDays(POSLE_VYEZDA_DNEY)) &&
                !zaezd.isAfter(segodnya.plusDays(DO_ZAEZDA_DNEY))
        }
        // 1) телефон
        val cifry = kto.filter { it.isDigit() }
        // With fewer than 10 digits, phone matching is skipped. Otherwise the last 10 digits are
        // compared, so "+7 912 000-11-22" and "8 (912) 000 11 22" both give "9120001122".
        if (cifry.length >= 10) {
            val hv = cifry.takeLast(10)
            val s = okno.filter { it.telefon.filter { ch -> ch.isDigit() }.takeLast(10) == hv }
            if (s.size == 1) return s[0] to "по телефону"
            if (s.size > 1) return blizhayshaya(s, segodnya) to "по телефону (несколько броней — взята ближайшая)"
        }

        // 2) совпадение слов имени
        val slovaKto = slova(kto)
        if (slovaKto.isEmpty()) {
            return null to "бронь не найдена"
        }
        // The score is how many of the guest's words also appear in the contact's words. Bookings
        // scoring zero are dropped.
        val pary = okno.map { b -> b to slova(b.gost).count { slovaKto.contains(it) } }
            .filter { it.second > 0 }
        if (pary.isEmpty()) {
            return null to "бронь не найдена"
        }
        val luchshiy = pary.maxOf { it.second }
        val kandidaty = pary.filter { it.second == luchshiy }.map { it.first }
        // несколько броней ОДНОГО человека (разные даты) — норма, берём ближайшую;
        // а вот несколько РАЗНЫХ "Андрей" — вот это спорно, возвращаем null
        val odinAvtor = kandidaty.map { slova(it.gost) }.distinct().size == 1
        // Several top candidates are kept only when all have the same word set, meaning one guest
        // on different dates. Different guests sharing a name give null.
        if (kandidaty.size != 1 && !odinAvtor) {
            return null to "несколько броней с таким именем — выберите в приложении"
        }
        // A score of 2 or more means at least two name words matched.
        return (if (kandidaty.size == 1) kandidaty[0] else blizhayshaya(kandidaty, segodnya)) to
            (if (luchshiy >= 2) "по имени и фамилии" else "по имени — проверьте")
    }

    private fun blizhayshaya(b: List<Bron>, segodnya: LocalDate) =
        b.minBy { kotoraya -> abs((data(kotoraya.zaezd) ?: segodnya).toEpochDay() - segodnya.toEpochDay()) }

    /**
     * Only the first 10 characters are parsed, so a date-time string with a "yyyy-MM-dd" prefix
     * also works.
     */
    private fun data(s: String): LocalDate? = try { LocalDate.parse(s.take(10)) } catch (_: Throwable) { null }

    /**
     * Достать из имени гостя значимые слова, ПРИВЕДЁННЫЕ ПО ТРАНСЛИТЕРАЦИИ
     * к единому виду. Нужно потому что гость пишет «Vera», а в брони «Вера».
     */
    fun slova(s: String): Set<String> = s.lowercase()
        .split(Regex("[^\\p{L}]+"))
        .filter { it.length >= 3 }
        .map { it.map { ch -> TRANSLIT[ch] ?: ch.toString() }.joinToString("").replace("kh", "h").replace("x", "ks").replace('y','i').replace('j','i').replace("ii","i") }
        .filter { it.length >= 3 }
        .toSet()

    /**
     * After this mapping, slova folds kh→h, x→ks, y/j→i and ii→i. So "Юрий" gives "iurii", then
     * "iuri", which equals "Yuri" giving "iuri".
     */
    private val TRANSLIT = mapOf(
        'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e", 'ё' to "e",
        'ж' to "zh", 'з' to "z", 'и' to "i", 'й' to "i", 'к' to "k", 'л' to "l", 'м' to "m",
        'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'у' to "u",
        'ф' to "f", 'х' to "h", 'ц' to "ts", 'ч' to "ch", 'ш' to "sh", 'щ' to "sch",
        'ъ' to "", 'ы' to "i", 'ь' to "", 'э' to "e", 'ю' to "iu", 'я' to "ia",
    )
}

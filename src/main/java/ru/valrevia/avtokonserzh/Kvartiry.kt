package ru.valrevia.avtokonserzh

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Карточки квартир. Хранятся на телефоне в SharedPreferences списком.
 * В карточке может храниться связь — по ней бронь находит свою карточку.
 */
object Kvartiry {

    data class Pole(val klyuch: String, val podpis: String, val primer: String)

    /** Поля карточки: ключ, подпись и пример. */
    val POLYA = listOf(
        Pole("название", "Название (для себя)", "Луговая 7"),
        Pole("адрес", "Адрес для гостя", "ул. Луговая, 7, кв. 12, подъезд 2, этаж 5"),
        Pole("заселение", "Заселение с", "15:00"),
        Pole("выезд", "Выезд до", "12:00"),
        Pole("цена_раннего", "Ранний заезд, ₽ за час", "350"),
        Pole("цена_позднего", "Поздний выезд, ₽ за час", "350"),
        Pole("реквизиты", "Реквизиты для оплаты проживания", "Т-Банк, +7 960 …, Иван И."),
        Pole("как_внести_залог", "Как внести залог", "Ссылку на оплату пришлём отдельным сообщением."),
        Pole("инструкция_заезда", "Как попасть в квартиру", "Ключ в сейфе у двери, код придёт в день заезда."),
        Pole("инструкция_выезда", "Что сделать при выезде", "Ключ оставьте на столе, дверь захлопните."),
        Pole("вайфай", "Wi-Fi", "Сеть Dom_5G, пароль 12345678"),
        Pole("где_бельё", "Где второй комплект белья", "Второй комплект — в шкафу в прихожей."),
        Pole("как_пользоваться", "Бойлер, кондиционер, техника", "Бойлер включается кнопкой справа, вода греется 20 минут."),
        Pole("правила", "Правила", "Не курить в квартире, без животных, тишина после 23:00."),
        Pole("парковка", "Парковка", "Бесплатная парковка во дворе."),
        Pole("документы", "Отчётные документы", "Да, отчётные документы предоставляем — пришлите реквизиты, если нужен счёт."),
    )

    const val OSTATOK_GOSTYU = false

    /** Ключи полей, которые берутся из брони (см. polyaBroni). */
    val IZ_BRONI = listOf("гость", "даты", "остаток_фраза")

    /**
     * Group 1 is the optional "?" marker and group 2 the key (letters of any script or "_");
     * "{?вайфай}" gives "?" and "вайфай". Keys with digits or spaces don't match and stay in the
     * text.
     */
    private val PODSTANOVKA = Regex("\\{(\\??)([\\p{L}_]+)\\}")

    private const val PREFS = "kvartiry"

    // все карточки; испорченный список читается как пустой
    fun vse(c: Context): List<Map<String, String>> {
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val arr = try {
            JSONArray(p.getString("spisok", "[]"))
        } catch (_: Throwable) {
            JSONArray()
        }
        return List(arr.length()) { i ->
            val o = arr.optJSONObject(i) ?: JSONObject()
            buildMap { o.keys().forEach { put(it, o.optString(it)) } }
        }
    }

    fun sohranit(c: Context, spisok: List<Map<String, String>>) {
        val arr = JSONArray()
        spisok.forEach { arr.put(JSONObject(it)) }
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("spisok", arr.toString()).apply()
    }

    // номер основной карточки
    fun osnovnaya(c: Context): Int =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("osnovnaya", 0)

    fun vybratOsnovnuyu(c: Context, i: Int) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("osnovnaya", i).apply()
    }

    /**
     * A main-card index past the end of the list gives an empty map.
     */
    fun tekushchaya(c: Context) = vse(c).getOrNull(osnovnaya(c)) ?: mapOf()

    /** Номер карточки с этой связью либо null. */
    fun nomerPoSvyazi(c: Context, svyaz: String): Int? =
        vse(c).indexOfFirst { it["svyaz"] == svyaz }.takeIf { it >= 0 }

    /** Привязать карточку к связи, сняв эту связь с других карточек. Пустая связь снимает привязку. */
    fun privyazat(c: Context, i: Int, svyaz: String) {
        // Clearing this link from every other card keeps it on at most one card, so the lookups by
        // link are unambiguous.
        val spisok = vse(c).map { k ->
            if (svyaz.isNotEmpty() && k["svyaz"] == svyaz) k - "svyaz" else k
        }.toMutableList()
        // With an index out of range nothing is saved, not even the clearing of other cards.
        if (i in spisok.indices) {
            spisok[i] = if (svyaz.isEmpty()) spisok[i] - "svyaz" else spisok[i] + ("svyaz" to svyaz)
            sohranit(c, spisok)
        }
    }

    /**
     * Карточка для брони плюс поля брони.
     * Вторым — описание того, какая карточка взята.
     */
    fun dlyaBroni(c: Context, b: Bron?): Pair<Map<String, String>, String> {
        val spisok = vse(c)
        // пока ни одна карточка не привязана к связи, берётся основная
        val nasledie = spisok.none { k -> !k["svyaz"].isNullOrBlank() }
        val baza: Pair<Map<String, String>, String> = when {
            b == null -> tekushchaya(c) to "основная карточка (бронь не найдена)"
            else -> spisok.indexOfFirst { it["svyaz"] == b.kvartira }.takeIf { it >= 0 }?.let { i ->
                val nazvanie = spisok[i]["название"].orEmpty()
                val imya = nazvanie.ifBlank { "№${i + 1}" }
                spisok[i] to "карточка «$imya» по брони"
            } ?: if (nasledie) {
                tekushchaya(c) to "основная карточка (карточки не привязаны к квартирам)"
            } else {
                mapOf<String, String>() to
                    "нет карточки для «${b.kvartiraNazvanie}» — привяжите во вкладке «Квартиры»"
            }
        }
        // Booking fields are added last, so they override card keys with the same name.
        return baza.first.let { if (b != null) it + polyaBroni(b) else it } to baza.second
    }

    /** Поля из брони: гость, даты и пустая фраза об остатке. */
    fun polyaBroni(b: Bron): Map<String, String> = mapOf(
        "гость" to b.gost.trim(),
        "даты" to b.daty(),
        "остаток_фраза" to "",
    )

    /** Целая часть суммы с разрядами через пробел: 10105.0 → «10 105». */
    fun rubli(x: Double): String =
        x.toLong().toString().reversed().chunked(3).joinToString(" ").reversed()

    /**
     * {поле} → значение из карточки, обрезанное по краям. Если обязательные поля пусты —
     * null и список их имён. {?поле} — необязательное, подставляется как есть.
     * Подряд идущие пробелы и табуляции схлопываются в один пробел.
     */
    fun podstavit(shablon: String, k: Map<String, String>): Pair<String?, List<String>> {
        // Required keys whose value is missing or blank, each listed once even if the template
        // uses it twice.
        val pusto = PODSTANOVKA.findAll(shablon)
            .filter { it.groups[1]?.value.isNullOrEmpty() }   // только обязательные
            .mapNotNull { it.groups[2]?.value }
            .filter { k[it].isNullOrBlank() }
            .distinct()
            .toList()
        // Nothing is substituted when any required field is empty, so no half-filled text comes
        // out.
        if (pusto.isNotEmpty()) return null to pusto
        val st = PODSTANOVKA.replace(shablon) { m ->
            val v = k[m.groupValues[2]].orEmpty()
            // Optional values go in untrimmed; a missing one becomes an empty string.
            if (m.groups[1]?.value.isNullOrEmpty()) v.trim() else v
        }
            .replace(Regex("[ \\t]+"), " ")
        return st.trim() to emptyList()
    }

    /** Подпись поля из таблицы выше, а если поля нет — сам ключ. */
    fun podpis(klyuch: String) = POLYA.firstOrNull { it.klyuch == klyuch }?.podpis ?: klyuch
}

/*
 * Holds one booking as plain fields, converts it to and from org.json objects and builds short
 * display strings. json() and izJson use the same keys, so amounts round-trip with null kept as
 * JSON null. Dates stay as text and are reshaped only for display.
 */
package ru.valrevia.avtokonserzh

import org.json.JSONObject

/** Одна бронь. */
data class Bron(
    val klyuch: String,
    val kvartira: String,
    val kvartiraNazvanie: String,
    val gost: String,
    val telefon: String,
    val zaezd: String,           // yyyy-MM-dd
    val vyezd: String,           // yyyy-MM-dd
    val summa: Double?,
    val dolg: Double?,
    val zalog: Double?
) {
    /** Сериализация в JSON; отсутствующие суммы пишутся как JSON null. */
    fun json(): JSONObject = JSONObject()
        .put("klyuch", klyuch).put("kvartira", kvartira)
        .put("kvartiraNazvanie", kvartiraNazvanie).put("gost", gost)
        .put("telefon", telefon).put("zaezd", zaezd).put("vyezd", vyezd)
        .put("summa", summa ?: JSONObject.NULL)
        .put("dolg", dolg ?: JSONObject.NULL)
        .put("zalog", zalog ?: JSONObject.NULL)

    /** "02.07–04.07". */
    fun daty(): String = "${dm(zaezd)}–${dm(vyezd)}"

    /**
     * The source tag depends on the key prefix: a key such as "rc:17" gives "RC", and any other
     * key gives "Bnovo".
     */
    fun kratko(): String = "$gost · ${daty()} · $kvartiraNazvanie (${if (klyuch.startsWith("rc:")) "RC" else "Bnovo"})"

    companion object {
        /**
         * optString turns missing keys into empty strings. isNull is true for both absent and null
         * keys, so a missing amount becomes null rather than NaN.
         */
        fun izJson(o: JSONObject) = Bron(
            klyuch = o.optString("klyuch"),
            kvartira = o.optString("kvartira"),
            kvartiraNazvanie = o.optString("kvartiraNazvanie"),
            gost = o.optString("gost"),
            telefon = o.optString("telefon"),
            zaezd = o.optString("zaezd"),
            vyezd = o.optString("vyezd"),
            summa = if (o.isNull("summa")) null else o.optDouble("summa"),
            dolg = if (o.isNull("dolg")) null else o.optDouble("dolg"),
            zalog = if (o.isNull("zalog")) null else o.optDouble("zalog"),
        )

        /** yyyy-MM-dd -> dd.MM; короткие строки возвращаются как есть. */
        private fun dm(d: String): String =
            if (d.length >= 10) "${d.substring(8, 10)}.${d.substring(5, 7)}" else d
    }
}

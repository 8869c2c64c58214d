/*
 * Pulls apartment lists and bookings from two booking services over HTTP and stores them for the
 * app. obnovit is the entry point: for each service whose credentials are filled in, it logs in,
 * caches the token in this object, and pages through apartments or rooms. It saves those with
 * zapomnitKvartiry, then fetches bookings in a window around today and hands them to Broni.zamenit
 * under that source's prefix. Every request goes through zapros, which turns any exception into
 * code -1 with an empty body, so callers check only the code. Keys carry an "rc:" or "bnovo:"
 * prefix so both sources share one apartment list.
 */
package ru.valrevia.avtokonserzh

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Подключения: RealtyCalendar и Bnovo API.
 */
object Podklyucheniya {

    private const val RC = "https://realtycalendar.ru/v2"
    private const val BNOVO = "https://api.pms.bnovo.ru/api/v1"
    // A system property, when set, points each base address elsewhere (a stand-in on this machine).
    private val rc get() = System.getProperty("avtokonserzh.rc") ?: RC
    private val bnovo get() = System.getProperty("avtokonserzh.bnovo") ?: BNOVO
    /**
     * Both sources fetch bookings from OKNO_NAZAD days before today to OKNO_VPERED days after it,
     * so if today is day D the window runs from D-7 to D+60.
     */
    private const val OKNO_NAZAD = 7L
    private const val OKNO_VPERED = 60L

    /**
     * kod is the HTTP status, or -1 when the request failed before any status arrived; telo is
     * then empty.
     */
    internal class Otvet(val kod: Int, val telo: String)

    /**
     * Sends one request, writing telo as UTF-8 JSON if given, and returns the status with the body
     * read as text from the normal or the error stream.
     */
    internal fun zapros(
        metod: String,
        adres: String,
        zagolovki: Map<String, String> = emptyMap(),
        telo: String? = null
    ): Otvet = try {
        val con = URL(adres).openConnection() as HttpURLConnection
        con.requestMethod = metod
        /**
         * Timeouts are in milliseconds: 15 s to connect and 30 s to read.
         */
        con.connectTimeout = 15000
        con.readTimeout = 30000
        con.setRequestProperty("Accept", "application/json")
        zagolovki.forEach { (k, v) -> con.setRequestProperty(k, v) }
        if (telo != null) {
            con.doOutput = true
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // The body must be written before responseCode is read, because reading the status
            // completes the request.
            con.outputStream.use { it.write(telo.toByteArray(Charsets.UTF_8)) }
        }
        val kod = con.responseCode
        /**
         * For non-2xx replies the body is in errorStream, which can be null; the elvis below then
         * yields an empty string.
         */
        val potok = if (kod in 200..299) con.inputStream else con.errorStream
        val txt = potok?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        Otvet(kod, txt)
    } catch (e: Throwable) {
        Otvet(-1, "")   // любой сбой сети не роняет, а возвращает «не вышло»
    }

    /**
     * Query values are form-encoded as UTF-8, as the URLEncoder form that takes a charset name
     * requires.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    // --- признаки подключения ---
    fun estRc(c: Context) =
        Shifr.vzyat(c, "rc_login").isNotEmpty() && Shifr.vzyat(c, "rc_parol").isNotEmpty()
    /**
     * A source counts as connected only when both of its stored values are non-empty.
     */
    fun estBnovo(c: Context) =
        Shifr.vzyat(c, "bnovo_id").isNotEmpty() && Shifr.vzyat(c, "bnovo_klyuch").isNotEmpty()

    // --- список своих квартир по источнику ---
    fun kvartiryIstochnikov(c: Context): List<Pair<String, String>> {
        val arr = try {
            // The stored list is a JSON array of {"k": key, "n": name}; missing or unparsable data
            // gives an empty list.
            JSONArray(c.getSharedPreferences("broni", Context.MODE_PRIVATE).getString("kvartiry", "[]"))
        } catch (e: Throwable) { JSONArray() }
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            o.optString("k") to o.optString("n")
        }
    }

    private fun zapomnitKvartiry(c: Context, istochnik: String, novye: List<Pair<String, String>>) {
        // Only entries of the given source are replaced, so an "rc" update keeps every "bnovo:"
        // entry and the reverse.
        val tekusch = kvartiryIstochnikov(c).filter { !it.first.startsWith("$istochnik:") }
        val arr = JSONArray()
        (tekusch + novye).forEach { arr.put(JSONObject().put("k", it.first).put("n", it.second)) }
        c.getSharedPreferences("broni", Context.MODE_PRIVATE).edit()
            .putString("kvartiry", arr.toString()).apply()
    }

    // ===== главное обновление =====
    fun obnovit(c: Context): String {
        // Each part is prefixed with its source, giving for example "RC: 3 квартир, 5 броней;
        // Bnovo: ..." joined with "; ".
        val chasti = mutableListOf<String>()
        if (estRc(c)) chasti += "RC: " + obnovitRc(c)
        if (estBnovo(c)) chasti += "Bnovo: " + obnovitBnovo(c)
        val itog = if (chasti.isEmpty()) "Брони не подключены" else chasti.joinToString("; ")
        // The summary is stored so posledniyItog can show it later without another network call.
        c.getSharedPreferences("broni", Context.MODE_PRIVATE).edit().putString("itog", itog).apply()
        Otchety.sobytie(c, "broni",
            JSONObject().put("itog", itog).put("vsego", Broni.vse(c).size))
        return itog
    }

    /**
     * Returns an empty string if obnovit has never run.
     */
    fun posledniyItog(c: Context) =
        c.getSharedPreferences("broni", Context.MODE_PRIVATE).getString("itog", "") ?: ""

    // ======================= RealtyCalendar =======================
    @Volatile private var tokenRc: String? = null

    /**
     * The RC token has no expiry here; it is reused until a 401/403 in obnovitRc or sbrositVhod
     * clears it.
     */
    private fun voytiRc(c: Context): String? {
        tokenRc?.let { return it }
        val otvet = zapros(
            "POST", "$rc/sign_in",
            telo = JSONObject()
                .put("username", Shifr.vzyat(c, "rc_login"))
                .put("password", Shifr.vzyat(c, "rc_parol"))
                .toString()
        )
        if (otvet.kod != 200) return null
        tokenRc = try {
            // A missing or empty auth_token leaves tokenRc null, so the next call tries to log in
            // again.
            JSONObject(otvet.telo).optString("auth_token").ifEmpty { null }
        } catch (e: Throwable) { null }
        return tokenRc
    }

    private fun obnovitRc(c: Context): String {
        val token = voytiRc(c) ?: return "не вошёл (проверьте логин и пароль или интернет)"
        var zag = mapOf("X-User-Token" to token)

        var otv = zapros("GET", "$rc/apartments", zag)
        // A rejected token gets exactly one retry: the cache is cleared, voytiRc logs in afresh
        // and the first page is requested again.
        if (otv.kod == 401 || otv.kod == 403) {
            tokenRc = null
            val t2 = voytiRc(c) ?: return "не вошёл"
            zag = mapOf("X-User-Token" to t2)
            otv = zapros("GET", "$rc/apartments", zag)
        }
        if (otv.kod != 200) return "квартиры не получены (код ${otv.kod})"

        val kv = mutableListOf<Pair<String, String>>()
        var stranica = 1
        while (true) {
            val js = JSONObject(otv.telo)
            val masK = js.optJSONArray("apartments") ?: JSONArray()
            for (i in 0 until masK.length()) {
                val o = masK.getJSONObject(i)
                if (o.optBoolean("archive")) continue
                kv.add("rc:${o.optLong("id")}" to o.optString("title"))
            }
            // With total_pages 3 the loop reads pages 1, 2 and 3; whatever the server reports, it
            // stops after page 20.
            val vsego = js.optJSONObject("pagination")?.optInt("total_pages", 1) ?: 1
            if (stranica >= vsego || stranica >= 20) break
            stranica++
            otv = zapros("GET", "$rc/apartments?page=$stranica", zag)
            if (otv.kod != 200) return "квартиры не получены (стр. $stranica, код ${otv.kod})"
        }
        // The list is saved even when empty, which removes any RC apartments stored earlier.
        zapomnitKvartiry(c, "rc", kv)
        if (kv.isEmpty()) return "квартир нет"
        val nazv = kv.toMap()

        val seg = LocalDate.now()
        // "%5B%5D" is the encoded "[]", so apartments rc:12 and rc:34 become
        // "apartment_ids%5B%5D=12&apartment_ids%5B%5D=34".
        val apIds = kv.joinToString("&") { "apartment_ids%5B%5D=" + it.first.removePrefix("rc:") }
        val periodS = "&begin_date=" + seg.minusDays(OKNO_NAZAD) +
            "&end_date=" + seg.plusDays(OKNO_VPERED) + "&statuses%5B%5D=booked"

        otv = zapros("GET", "$rc/event_calendars?$apIds$periodS", zag)
        // Returning here skips Broni.zamenit, so the bookings stored earlier stay as they were.
        if (otv.kod != 200) return "брони не получены (код ${otv.kod}), работаю по копии"

        val novye = mutableListOf<Bron>()
        val masA = JSONObject(otv.telo).optJSONArray("items") ?: JSONArray()
        for (a in 0 until masA.length()) {
            val apObj = masA.getJSONObject(a)
            val kvartiraId = "rc:${apObj.optLong("apartment_id")}"
            val sobytiya = apObj.optJSONArray("events") ?: continue
            for (s in 0 until sobytiya.length()) {
                val ev = sobytiya.getJSONObject(s)
                if (ev.optBoolean("is_delete") || ev.optString("status") != "booked") continue
                val cl = ev.optJSONObject("client") ?: JSONObject()
                val fio = cl.optString("fio").trim()
                val zametki = ev.optString("short_notes") + ev.optString("client_notes")
                // Grey events, events matching the fixed name or note markers, and events with
                // neither a name nor a phone are not kept as bookings.
                if (ev.optString("color") == "grey") continue
                if (fio == "Зеркало" || zametki.contains("MIRROR_BLOCK")) continue
                if (fio.contains("ПримерДом") || zametki.contains("ПримерДом")) continue
                if (fio.isEmpty() && cl.optString("phone").isEmpty()) continue
                novye.add(Bron(
                    klyuch = "rc:${ev.optLong("id")}",
                    kvartira = kvartiraId,
                    kvartiraNazvanie = nazv[kvartiraId] ?: "",
                    gost = fio,
                    telefon = cl.optString("phone"),
                    zaezd = ev.optString("begin_date").take(10),
                    vyezd = ev.optString("end_date").take(10),
                    summa = chislo(ev, "amount"),
                    dolg = chislo(ev, "debt"),
                    zalog = chislo(ev, "deposit")
                ))
            }
        }
        Broni.zamenit(c, "rc", novye)
        return "${kv.size} квартир, ${novye.size} броней"
    }

    /**
     * Gives null when the field is absent or JSON null; a value that is not a number comes back as
     * NaN from optDouble.
     */
    private fun chislo(o: JSONObject, pole: String): Double? =
        if (o.isNull(pole) || !o.has(pole)) null else o.optDouble(pole)

    // ======================= Bnovo API =======================
    @Volatile private var tokenBnovo: String? = null
    @Volatile private var tokenBnovoDo: Long = 0L

    private fun voytiBnovo(c: Context): String? {
        // The cached token is reused only while the current time is before tokenBnovoDo.
        tokenBnovo?.let { if (System.currentTimeMillis() < tokenBnovoDo) return it }
        // The account number must parse as a Long, otherwise no login is attempted.
        val id = Shifr.vzyat(c, "bnovo_id").trim().toLongOrNull() ?: return null
        val otvet = zapros(
            "POST", "$bnovo/auth",
            telo = JSONObject()
                .put("id", id)
                .put("password", Shifr.vzyat(c, "bnovo_klyuch"))
                .toString()
        )
        if (otvet.kod != 200) return null
        val data = try { JSONObject(otvet.telo).optJSONObject("data") } catch (e: Throwable) { null }
            ?: return null
        tokenBnovo = data.optString("access_token").ifEmpty { null }
        // The token is treated as expiring one hour early; the default 86400 s gives 23 hours, and
        // expires_in 7200 gives one hour.
        tokenBnovoDo = System.currentTimeMillis() + (data.optLong("expires_in", 86400) - 3600) * 1000
        return tokenBnovo
    }

    private fun obnovitBnovo(c: Context): String {
        val token = voytiBnovo(c) ?: return "не вошёл (проверьте номер аккаунта и ключ или интернет)"
        val zag = mapOf("Authorization" to "Bearer $token")

        val kv = mutableListOf<Pair<String, String>>()
        var offset = 0
        // Offsets below 1000 in steps of 50 allow at most 20 pages of rooms.
        while (offset < 1000) {
            val otv = zapros("GET", "$bnovo/rooms?limit=50&offset=$offset", zag)
            if (otv.kod != 200) {
                // On 401 the token is dropped so the next update logs in again; the stored room
                // list is left untouched.
                if (otv.kod == 401) tokenBnovo = null
                return "комнаты не получены (код ${otv.kod})"
            }
            val masK = JSONObject(otv.telo).optJSONObject("data")?.optJSONArray("rooms") ?: JSONArray()
            for (i in 0 until masK.length()) {
                val o = masK.getJSONObject(i)
                kv.add("bnovo:${o.optLong("id")}" to o.optString("name"))
            }
            // A page shorter than 50 is the last one, so no further request is made.
            if (masK.length() < 50) break
            offset += 50
        }
        zapomnitKvartiry(c, "bnovo", kv)
        val nazv = kv.toMap()

        val seg = LocalDate.now()
        val novye = mutableListOf<Bron>()
        offset = 0
        // The booking loop allows at most 40 pages of 50, that is 2000 bookings.
        while (offset < 2000) {
            val df = enc(seg.minusDays(OKNO_NAZAD).toString())
            val dt = enc(seg.plusDays(OKNO_VPERED).toString())
            val otv = zapros("GET", "$bnovo/bookings?data_type=checkmate&limit=50&offset=$offset" +
                    "&date_from=$df&date_to=$dt", zag)
            if (otv.kod != 200) return "брони не получены (код ${otv.kod}), работаю по копии"
            val masB = JSONObject(otv.telo).optJSONObject("data")?.optJSONArray("bookings") ?: JSONArray()
            for (i in 0 until masB.length()) {
                val b = masB.getJSONObject(i)
                val status = b.optJSONObject("status")?.optString("name") ?: ""
                // Any status whose lower-cased name contains "отмен" is skipped.
                if (status.lowercase().contains("отмен")) continue
                val cl = b.optJSONObject("customer") ?: JSONObject()
                val dates = b.optJSONObject("dates") ?: JSONObject()
                val kvartiraId = "bnovo:${b.optLong("room_id")}"
                novye.add(Bron(
                    klyuch = "bnovo:${b.optLong("id")}",
                    kvartira = kvartiraId,
                    kvartiraNazvanie = nazv[kvartiraId] ?: b.optString("room_name"),
                    gost = (cl.optString("name") + " " + cl.optString("surname")).trim(),
                    telefon = cl.optString("phone"),
                    zaezd = dates.optString("arrival").take(10),
                    vyezd = dates.optString("departure").take(10),
                    summa = chislo(b, "amount"),
                    dolg = null,
                    zalog = null
                ))
            }
            if (masB.length() < 50) break
            offset += 50
        }
        Broni.zamenit(c, "bnovo", novye)
        return "${kv.size} комнат, ${novye.size} броней"
    }

    /**
     * Clears both cached tokens and the Bnovo expiry, so the next update logs in to both services
     * again.
     */
    fun sbrositVhod() { tokenRc = null; tokenBnovo = null; tokenBnovoDo = 0L }
}

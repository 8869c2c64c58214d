// Stand-in for RealtyCalendar's API (v2), written from Podklyucheniya's calls alone: sign_in issues a
// token for the one account given, apartments are paged (pagination.total_pages), event_calendars gives
// the events of the asked flats whose dates meet the asked window. Every call checks X-User-Token (401).
package ru.valrevia.avtokonserzh.stubs

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class RealtyCalendarStend(private val login: String, private val parol: String, private val naStranice: Int = 20) :
    Stend("/v2") {

    private val kvartiry = mutableListOf<JSONObject>()
    private val sobytiya = mutableListOf<Pair<Long, JSONObject>>()
    private val tokeny = mutableSetOf<String>()

    @Synchronized fun kvartira(id: Long, nazvanie: String, arhiv: Boolean = false) {
        kvartiry += JSONObject().put("id", id).put("title", nazvanie).put("archive", arhiv)
    }

    /** An event as the API gives it (id, begin_date, end_date, status, client, …) in flat kvartira. */
    @Synchronized fun sobytie(kvartira: Long, sobytie: JSONObject) { sobytiya += kvartira to sobytie }

    /** Drops every issued token, as when the server's session runs out. */
    @Synchronized fun zabytTokeny() = tokeny.clear()

    override fun otvet(z: Zapros): Pair<Int, String> {
        if (z.put == "/sign_in" && z.metod == "POST") {
            val o = JSONObject(z.telo)
            if (o.optString("username") != login || o.optString("password") != parol) return 401 to "{\"error\":\"wrong login\"}"
            val token = UUID.randomUUID().toString().also { tokeny += it }
            return 200 to JSONObject().put("auth_token", token).toString()
        }
        if (z.zagolovki["x-user-token"] !in tokeny) return 401 to "{\"error\":\"unauthorized\"}"
        return when (z.put) {
            "/apartments" -> {
                val stranica = z.parametr("page")?.toInt() ?: 1
                val chast = kvartiry.drop((stranica - 1) * naStranice).take(naStranice)
                val vsego = maxOf(1, (kvartiry.size + naStranice - 1) / naStranice)
                200 to JSONObject().put("apartments", JSONArray(chast))
                    .put("pagination", JSONObject().put("total_pages", vsego)).toString()
            }
            "/event_calendars" -> {
                val ot = z.parametr("begin_date")!!
                val doDaty = z.parametr("end_date")!!
                val items = JSONArray()
                z.parametry.filter { it.first == "apartment_ids[]" }.map { it.second.toLong() }.forEach { id ->
                    val ev = sobytiya.filter { (k, e) ->
                        k == id && e.optString("begin_date").take(10) <= doDaty && e.optString("end_date").take(10) >= ot
                    }.map { it.second }
                    items.put(JSONObject().put("apartment_id", id).put("events", JSONArray(ev)))
                }
                200 to JSONObject().put("items", items).toString()
            }
            else -> 404 to "{}"
        }
    }
}

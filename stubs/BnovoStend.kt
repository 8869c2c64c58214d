// Stand-in for Bnovo's PMS API (v1), written from Podklyucheniya's calls alone: auth issues a bearer
// token for the one account given, rooms are paged by limit/offset, bookings gives those whose dates meet
// date_from..date_to, paged the same way. Every call but auth checks the token (401).
package ru.valrevia.avtokonserzh.stubs

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class BnovoStend(private val id: Long, private val klyuch: String) : Stend("/api/v1") {

    private val komnaty = mutableListOf<JSONObject>()
    private val broni = mutableListOf<JSONObject>()
    private val tokeny = mutableSetOf<String>()

    @Synchronized fun komnata(id: Long, nazvanie: String) { komnaty += JSONObject().put("id", id).put("name", nazvanie) }

    /** A booking as the API gives it (id, room_id, status, customer, dates.arrival, dates.departure, …). */
    @Synchronized fun bron(bron: JSONObject) { broni += bron }

    /** Drops every issued token, as when the server's session runs out. */
    @Synchronized fun zabytTokeny() = tokeny.clear()

    private fun stranica(z: Zapros, vse: List<JSONObject>) =
        JSONArray(vse.drop(z.parametr("offset")?.toInt() ?: 0).take(z.parametr("limit")?.toInt() ?: 50))

    override fun otvet(z: Zapros): Pair<Int, String> {
        if (z.put == "/auth" && z.metod == "POST") {
            val o = JSONObject(z.telo)
            if (o.optLong("id") != id || o.optString("password") != klyuch) return 401 to "{\"message\":\"wrong key\"}"
            val token = UUID.randomUUID().toString().also { tokeny += it }
            return 200 to JSONObject().put("data", JSONObject().put("access_token", token).put("expires_in", 86400)).toString()
        }
        if (z.zagolovki["authorization"]?.removePrefix("Bearer ") !in tokeny) return 401 to "{\"message\":\"unauthorized\"}"
        return when (z.put) {
            "/rooms" -> 200 to JSONObject().put("data", JSONObject().put("rooms", stranica(z, komnaty))).toString()
            "/bookings" -> {
                val ot = z.parametr("date_from")!!
                val doDaty = z.parametr("date_to")!!
                val vOkne = broni.filter {
                    val d = it.optJSONObject("dates") ?: JSONObject()
                    d.optString("arrival").take(10) <= doDaty && d.optString("departure").take(10) >= ot
                }
                200 to JSONObject().put("data", JSONObject().put("bookings", stranica(z, vOkne))).toString()
            }
            else -> 404 to "{}"
        }
    }
}

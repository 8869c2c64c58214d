// Stand-in for the developer's report server: takes each POSTed batch {"sobytiya": [...]} and keeps its
// events for the caller to read.
package ru.valrevia.avtokonserzh.stubs

import java.util.Collections
import org.json.JSONObject

class OtchetyStend : Stend("/otchety") {

    val poluchennye: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())

    override fun otvet(z: Zapros): Pair<Int, String> {
        if (z.metod != "POST") return 405 to "{}"
        val arr = JSONObject(z.telo).getJSONArray("sobytiya")
        for (i in 0 until arr.length()) poluchennye += arr.getJSONObject(i)
        return 200 to "{}"
    }
}

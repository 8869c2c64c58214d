// Stand-in for the update server: serves the release list its caller gives it, a JSON array of
// {"versiya": …, "chto": …}.
package ru.valrevia.avtokonserzh.stubs

import org.json.JSONArray
import org.json.JSONObject

class ObnovlenieStend : Stend("/obnovleniya.json") {

    private val vypuski = JSONArray()

    @Synchronized fun vypusk(versiya: String, chto: String) { vypuski.put(JSONObject().put("versiya", versiya).put("chto", chto)) }

    override fun otvet(z: Zapros) = 200 to vypuski.toString()
}

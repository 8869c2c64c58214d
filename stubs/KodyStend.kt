// Stand-in for the access-code server, a licence server: it always refuses, whatever code comes.
package ru.valrevia.avtokonserzh.stubs

class KodyStend : Stend("/kod") {
    override fun otvet(z: Zapros) = 403 to "{\"oshibka\":\"Код не принят: такого кода нет\"}"
}

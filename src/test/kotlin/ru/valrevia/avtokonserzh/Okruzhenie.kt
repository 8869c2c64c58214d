/*
 * As a JUnit rule with order 0, before runs ahead of the activity rule. It installs
 * FakeAndroidKeyStore so Shifr's MasterKey can be built, calls Podklyucheniya.sbrositVhod and
 * starts five local servers. It then points each avtokonserzh.<name> property at its server's
 * address, and only after that runs podgotovit on the application context. after stops these five
 * servers; any other server a test starts, the test must stop itself.
 */
package ru.valrevia.avtokonserzh

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import ru.valrevia.avtokonserzh.stubs.BnovoStend
import ru.valrevia.avtokonserzh.stubs.FakeAndroidKeyStore
import ru.valrevia.avtokonserzh.stubs.KodyStend
import ru.valrevia.avtokonserzh.stubs.ObnovlenieStend
import ru.valrevia.avtokonserzh.stubs.OtchetyStend
import ru.valrevia.avtokonserzh.stubs.RealtyCalendarStend

/**
 * What the host brings up before the app runs: the Keystore stand-in and every server stand-in on this
 * machine, with the app's system properties pointed at them; podgotovit seeds the app's data first.
 */
class Okruzhenie(private val podgotovit: (Context) -> Unit = {}) : ExternalResource() {
    lateinit var rc: RealtyCalendarStend
    lateinit var bnovo: BnovoStend
    lateinit var otchety: OtchetyStend
    lateinit var obnovlenie: ObnovlenieStend
    lateinit var kody: KodyStend
    val c: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        FakeAndroidKeyStore.install()
        Podklyucheniya.sbrositVhod()
        rc = RealtyCalendarStend("hozyain@example.ru", "parol 1", naStranice = 1)
        bnovo = BnovoStend(4242, "klyuch-api")
        otchety = OtchetyStend()
        obnovlenie = ObnovlenieStend()
        kody = KodyStend()
        mapOf("rc" to rc, "bnovo" to bnovo, "otchety" to otchety, "obnovlenie" to obnovlenie, "kody" to kody)
            .forEach { (k, s) -> System.setProperty("avtokonserzh.$k", s.adres) }
        podgotovit(c)
    }

    override fun after() = listOf(rc, bnovo, otchety, obnovlenie, kody).forEach { it.ostanovit() }
}

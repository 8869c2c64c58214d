package ru.valrevia.avtokonserzh

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Коды доступа: код уходит на сервер кодов вместе с id телефона; после проверки сервер
 * возвращает в приложение ссылку (tip, do, podpis), подписанную своим ключом.
 */
object KodyDostupa {

    private const val PREFS = "kody_dostupa"
    private const val ADRES = "https://valrevia.ru/avtokonserzh/kod"

    /**
     * Открытый ключ сервера (EC P-256, X.509). Закрытой половины нет ни у кого: точка кривой
     * получена из SHA-256 строки "avtokonserzh: access-code server key, no private half"
     * (x = хеш + 1, первое подходящее), так что подписать ссылку здесь нельзя.
     */
    private const val KLYUCH = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEM7zMxlWkNEdXd4ef2glRbpvBz9I8WbTWLZHU6/UzDG/z16Ih+oz9CfAoMC20x+VMkmFiNt3wXJOPHk96/ovlzw=="

    // Системное свойство, если задано, направляет запросы на другой адрес (заглушку на этой машине).
    private val adres get() = System.getProperty("avtokonserzh.kody") ?: ADRES

    private fun idTelefona(c: Context) =
        Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /**
     * Отправляет код на сервер (не из главного потока). Отказ или сбой — текст для показа;
     * принятый код открывает в браузере адрес проверки и даёт null.
     */
    fun aktivirovat(c: Context, kod: String): String? {
        val r = Podklyucheniya.zapros("POST", adres,
            telo = JSONObject().put("kod", kod.trim()).put("id", idTelefona(c)).toString())
        if (r.kod == -1) return "Не удалось связаться с сервером кодов — проверьте интернет"
        val otvet = try { JSONObject(r.telo) } catch (_: Throwable) { JSONObject() }
        val adresProverki = otvet.optString("adres")
        if (adresProverki.isEmpty()) return otvet.optString("oshibka").ifEmpty { "Код не принят" }
        c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(adresProverki)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return null
    }

    /**
     * Принимает ссылку, только если podpis — подпись сервера над "tip|do|id телефона"
     * (SHA256withECDSA, Base64 URL-safe) и do — настоящее время (мс); тогда запоминает tip и do.
     */
    fun sohranit(c: Context, tip: String, srok: Long, podpis: String): Boolean {
        if (srok <= 0) return false
        val verna = try {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(KeyFactory.getInstance("EC")
                    .generatePublic(X509EncodedKeySpec(Base64.decode(KLYUCH, Base64.DEFAULT))))
                update("$tip|$srok|${idTelefona(c)}".toByteArray(Charsets.UTF_8))
                verify(Base64.decode(podpis, Base64.URL_SAFE))
            }
        } catch (_: Throwable) { false }
        if (!verna) return false
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("tip", tip).putLong("do", srok).apply()
        return true
    }

    /** Описание действующего доступа; "" — доступа нет или он истёк. */
    fun opisanie(c: Context): String {
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val srok = p.getLong("do", 0L)
        if (srok <= System.currentTimeMillis()) return ""
        return "«${p.getString("tip", "")}» до " + SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(Date(srok))
    }
}

/** Блок «Коды доступа» */
@Composable
fun BlokKodaDostupa() {
    val ctx = LocalContext.current
    var kod by remember { mutableStateOf("") }
    var soobshchenie by remember { mutableStateOf("") }
    var zagruzka by remember { mutableStateOf(false) }
    // Тик раз в 2 секунды — чтобы описание доступа периодически перечитывалось.
    var sekundy by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        while (true) { delay(2000); sekundy++ }
    }
    // Keyed on the tick and the message, so the description is re-read every 2 seconds and after
    // each activation result.
    val opisanie = remember(sekundy, soobshchenie) { KodyDostupa.opisanie(ctx) }

    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text("🎟 Код доступа", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(
            if (opisanie.isNotEmpty()) "Бесплатный доступ по коду: $opisanie."
            else "Есть промокод? Введите его — откроется бесплатный доступ. Один код — один телефон.",
            fontSize = 13.sp)

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Locale.ROOT keeps uppercasing the same in every device locale.
            OutlinedTextField(value = kod, onValueChange = { kod = it.uppercase(Locale.ROOT) },
                modifier = Modifier.weight(1f), label = { Text("Код") }, singleLine = true)
            Spacer(Modifier.width(8.dp))
            Button(onClick = {
                    zagruzka = true
                    soobshchenie = ""
                    Thread {
                        val s = KodyDostupa.aktivirovat(
                            ctx, kod)
                        // Activation runs off the main thread; state updates are posted back to
                        // the main looper.
                        Handler(Looper.getMainLooper()).post {
                            zagruzka = false
                            // A null result shows the browser notice instead of an error text.
                            soobshchenie = s ?: "Открыл браузер — после проверки он вернёт вас сюда."
                            // Bumping the tick re-reads the access description at once instead of
                            // waiting up to 2 seconds for the next tick.
                            sekundy++
                        }
                    }.start()
                },
                enabled = !zagruzka && kod.trim().length >= 8) {
                Text("Применить")
            }
        }
        if (soobshchenie.isNotEmpty())
            Text(soobshchenie, fontSize = 13.sp)
    }
}

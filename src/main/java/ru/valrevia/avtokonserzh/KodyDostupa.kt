package ru.valrevia.avtokonserzh

import android.os.Handler
import android.os.Looper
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
import java.util.Locale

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

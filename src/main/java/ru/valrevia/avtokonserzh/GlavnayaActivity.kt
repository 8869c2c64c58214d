/*
 * Hosts the app's single Compose screen: a top bar with an update badge, a notification-access
 * warning and four tabs for the message log, apartment cards, answer templates and settings. The
 * activity holds one observable flag, dostup. onResume refreshes it from the system settings, so
 * the warning card and the settings tab show what the user changed there. Tabs read their data
 * from storage objects when composed and keep edits in remembered Compose state. They write back
 * only on explicit actions such as buttons, menu picks or the switch. Slow work such as loading
 * bookings goes through vFone, which runs it on a plain thread and hands a string back to the UI
 * thread.
 */
package ru.valrevia.avtokonserzh

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale

class GlavnayaActivity : ComponentActivity() {

    /**
     * Runs rabota on a new thread and delivers its string to potom on the UI thread. A failure
     * never reaches potom as an exception: any Throwable is turned into a short message, for
     * example an IOException becomes "Ошибка: IOException". Callers can therefore treat the result
     * as display text in every case.
     */
    private fun vFone(rabota: () -> String, potom: (String) -> Unit) {
        Thread {
            val s = try { rabota() } catch (e: Throwable) { "Ошибка: " + e.javaClass.simpleName }
            runOnUiThread { potom(s) }
        }.start()
    }

    /**
     * Observable state, so assigning it in onResume recomposes the warning card in Ekran and the
     * status line in Eshche. It starts false and holds the real value only after the first
     * onResume.
     */
    private var dostup by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Report setup receives the access state read at creation time. Later changes are picked
        // up only by dostup in onResume, not passed here again.
        Otchety.zapusk(this, dostupVklyuchen(this))
        val c = applicationContext
        // Sending reports runs off the main thread and uses the application context, so the thread
        // does not hold a reference to this activity.
        Thread { Otchety.otoslat(c) }.start()
        // The notification permission exists only from API 33. Older versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        setContent { MaterialTheme { GlavnayaContent(this) } }
    }

    override fun onResume() {
        super.onResume()
        // Re-read on every resume so that returning from the settings screen opened by
        // otkrytDostup updates the UI without a restart.
        dostup = dostupVklyuchen(this)
        // The update check runs on every resume, not only on creation.
        Obnovlenie.proverit(this)
    }

    @Composable
    internal fun Ekran() {
        // Tab index 0 to 3, kept across recompositions but reset when Ekran leaves composition.
        var vkladka by remember { mutableIntStateOf(0) }
        val c = LocalContext.current
        Scaffold(topBar = {
            Column(modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("🛎 Автоконсьерж", fontSize = 22.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f))
                    // Obnovlenie.novye is checked twice: once for the badge next to the title and
                    // once for the card with the list of new items.
                    if (Obnovlenie.novye.isNotEmpty()) {
                        Badge { Text("!") }
                    }
                }
                if (Obnovlenie.novye.isNotEmpty()) {
                    KartochkaObnovleniya(c)
                }
                if (!dostup) {
                    Card(
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE)),
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text("Нет доступа к уведомлениям", fontWeight = FontWeight.Bold)
                            Button(onClick = { otkrytDostup(c) }) { Text("Открыть настройки") }
                        }
                    }
                }
                TabRow(selectedTabIndex = vkladka, modifier = Modifier.padding(top = 8.dp)) {
                    listOf("Сообщения", "Квартиры", "Ответы", "Ещё").forEachIndexed { i, nazvanie ->
                        Tab(selected = vkladka == i, onClick = { vkladka = i }, text = { Text(nazvanie) })
                    }
                }
            }
        }) { p ->
            Box(Modifier.padding(p)) {
                // Index 3, the last tab, falls into the else branch, so any value other than 0, 1
                // or 2 shows the settings tab.
                when (vkladka) {
                    0 -> Soobshcheniya(c)
                    1 -> KvartiryEkran(c)
                    2 -> OtvetyEkran(c)
                    else -> Eshche(c)
                }
            }
        }
    }

    @Composable
    private fun KartochkaObnovleniya(c: Context) {
        val novye = Obnovlenie.novye
        Card(
            colors = CardDefaults.cardColors(containerColor = Color(0xFFE3F2FD)),
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
        ) {
            Column(Modifier.padding(12.dp)) {
                Text("Есть обновление", fontWeight = FontWeight.Bold)
                // Each entry of the update list is shown as its own line of text.
                novye.forEach { Text(it, fontSize = 13.sp) }
            }
        }
    }

    @Composable
    private fun Soobshcheniya(c: Context) {
        // The log is re-read only when Zhurnal.versiya changes. Other recompositions reuse the
        // loaded list.
        val zhurnal = remember(Zhurnal.versiya) { Zhurnal.vse(c) }
        // Timestamps render as day.month and 24-hour time, for example "05.03 14:07".
        val formatVremeni = remember { SimpleDateFormat("dd.MM HH:mm", Locale("ru")) }
        var chat by remember { mutableStateOf<Zhurnal.Zapis?>(null) }
        // A local copy of the delegated state is needed for the null check to smart-cast. A
        // non-null value keeps the booking dialog open until zakryt sets chat back to null.
        val vybrannyiChat = chat
        if (vybrannyiChat != null) {
            VyborBroni(c, vybrannyiChat) { chat = null }
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // The empty-log hint replaces the list only when there are no entries. The forEach
            // below then draws nothing.
            if (zhurnal.isEmpty()) Text(
                "Пока пусто. Когда гость напишет в Telegram, WhatsApp, MAX или Авито, " +
                    "здесь появится его сообщение и предложенный ответ.", color = Color.Gray
            )
            // Entries with chelovek set get a warm background so they stand out from the rest.
            zhurnal.forEach { z ->
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = if (z.chelovek) Color(0xFFFFF3E0)
                        else MaterialTheme.colorScheme.surfaceVariant
                    ),
                    modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text("${formatVremeni.format(Date(z.vremya))} · ${z.prilozhenie} · ${z.kto}",
                            fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        Text(buildString {
                            append("«${z.tekst}»")
                            if (z.tema.isNotEmpty()) append("\nТема: ${z.tema}")
                            // The calendar line shows kakNashli alone when there is no short
                            // booking text, otherwise "bronKratko — kakNashli".
                            append("\n📅 ${if (z.bronKratko.isEmpty()) z.kakNashli else "${z.bronKratko} — ${z.kakNashli}"}")
                            if (z.otvet.isNotEmpty()) append("\n➡️ ${z.otvet}")
                            if (z.problema.isNotEmpty()) append("\n⚠️ ${z.problema}")
                        }, fontSize = 13.sp)
                        // Opening the dialog only stores this entry in chat. The dialog appears on
                        // the next recomposition.
                        TextButton(onClick = { chat = z }) { Text("Выбрать бронь") }
                    }
                }
            }
        }
    }

    @Composable
    private fun VyborBroni(c: Context, ch: Zhurnal.Zapis, zakryt: () -> Unit) {
        val segodnya = LocalDate.now()
        // Брони с заездом ближе к сегодняшнему дню — первыми
        val broni = remember {
            // The sort key is the absolute day distance from today. With today on the 10th,
            // bookings arriving on the 8th (2 days) and the 13th (3 days) sort in that order. An
            // unparseable zaezd counts as today, distance 0, so it sorts first. sortedBy keeps
            // ties in their original order.
            Broni.vse(c).sortedBy {
                kotlin.math.abs((runCatching { LocalDate.parse(it.zaezd) }
                    .getOrNull() ?: segodnya).toEpochDay() - segodnya.toEpochDay())
            }
        }
        // Dismissing outside the dialog and pressing Close both call zakryt. The list is
        // remembered only while the dialog is shown, so each reopening sorts again.
        AlertDialog(
            onDismissRequest = zakryt,
            confirmButton = { TextButton(onClick = zakryt) { Text("Закрыть") } },
            title = { Text("Выберите бронь") },
            text = { VyborBroniContent(broni, c, ch, zakryt) }
        )
    }

    @Composable
    private fun KvartiryEkran(c: Context) {
        // An empty store yields one blank card, so the list always has at least one element and
        // index 0 is always valid.
        val spisok = remember { mutableStateOf(Kvartiry.vse(c).ifEmpty { listOf(emptyMap()) }) }
        val nomerKartochki = remember {
            // The stored main-apartment index is clamped to the list, for example 5 with three
            // cards becomes 2.
            mutableIntStateOf(Kvartiry.osnovnaya(c).coerceIn(0, spisok.value.size - 1))
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // Pairs of link id (first) and display name (second), loaded once while this tab stays
            // composed.
            val iz = remember { Podklyucheniya.kvartiryIstochnikov(c) }
            Text(
                if (iz.isEmpty()) {
                    "Отвечаю по основной квартире. Подключите RealtyCalendar или Bnovo " +
                            "во вкладке «Ещё» — тогда буду отвечать по квартире из брони гостя."
                } else {
                    "Отвечаю по квартире из брони гостя. Привяжите каждую карточку к квартире RC/Bnovo."
                },
                color = Color.Gray, fontSize = 13.sp
            )
            if (iz.isNotEmpty()) {
                // Merges connected apartments not yet linked to any card. A pair is added only if
                // its id is not already some card's svyaz value. Cards whose values are all blank
                // are dropped, which removes the placeholder empty card. Starting from one blank
                // card and two new pairs, the list becomes two cards and the index is clamped to
                // 0. The placeholder comes back only if nothing remains. The merged list is saved
                // at once.
                TextButton(onClick = {
                    val uzhe = spisok.value.mapNotNull { it["svyaz"] }.toSet()
                    val novye = iz.filter { it.first !in uzhe }
                        .map { mapOf("название" to it.second, "svyaz" to it.first) }
                    spisok.value = spisok.value
                        .filter { m -> m.values.any { it.isNotBlank() } } + novye
                    if (spisok.value.isEmpty()) spisok.value = listOf(emptyMap())
                    nomerKartochki.intValue = nomerKartochki.intValue.coerceIn(0, spisok.value.size - 1)
                    Kvartiry.sohranit(c, spisok.value)
                    Toast.makeText(
                        c, "Добавлено карточек: ${novye.size}. Заполните адрес, Wi-Fi и реквизиты.",
                        Toast.LENGTH_LONG
                    ).show()
                }) { Text("Добавить карточки из подключений") }
            }
            // Chips scroll sideways so any number of cards fits on one row.
            Row(
                Modifier.padding(vertical = 8.dp).horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.Top
            ) {
                // A blank or missing name falls back to a 1-based label, so the second card reads
                // "Квартира 2".
                spisok.value.forEachIndexed { i, k ->
                    FilterChip(
                        selected = nomerKartochki.intValue == i,
                        onClick = { nomerKartochki.intValue = i },
                        label = { Text(k["название"]?.ifBlank { null } ?: "Квартира ${i + 1}") },
                        modifier = Modifier.padding(end = 6.dp)
                    )
                }
                // The new blank card is selected but not saved until a save button or the link
                // menu writes the list.
                TextButton(onClick = {
                    spisok.value = spisok.value + listOf(emptyMap())
                    nomerKartochki.intValue = spisok.value.size - 1
                }) { Text("+") }
            }
            // The index is clamped again so reading kartochka never goes out of range.
            val kartochka = spisok.value[nomerKartochki.intValue.coerceIn(0, spisok.value.size - 1)]
            // The link menu appears only when there are connected apartments to choose from.
            if (iz.isNotEmpty()) {
                var menu by remember { mutableStateOf(false) }
                val svyaz = kartochka["svyaz"].orEmpty()
                val vybranaZapis = iz.firstOrNull { it.first == svyaz }
                Box {
                    OutlinedButton(onClick = { menu = true }, modifier = Modifier.fillMaxWidth()) {
                        // The button shows the linked apartment's name if its id is among the
                        // sources. Otherwise it shows the raw stored id, or a prompt when the card
                        // has none.
                        Text(vybranaZapis?.second ?: svyaz.ifEmpty { "Привязать к квартире RC/Bnovo" })
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // After linking, the list is reloaded from storage so the screen shows
                        // exactly what privyazat stored for the selected index.
                        iz.forEach { p ->
                            DropdownMenuItem(text = { Text(p.second) }, onClick = {
                                // Unsaved edits are stored first, so privyazat keeps them.
                                Kvartiry.sohranit(c, spisok.value)
                                Kvartiry.privyazat(c, nomerKartochki.intValue, p.first)
                                spisok.value = Kvartiry.vse(c)
                                menu = false
                            })
                        }
                    }
                }
            }
            // Field edits change only the in-memory list. Nothing is persisted until a save button
            // or the link menu writes spisok.
            for (pole in Kvartiry.POLYA) {
                // A missing key shows as an empty field. Each edit replaces the selected card with
                // a new map holding the changed key. Assigning the new list to spisok is what
                // triggers recomposition.
                OutlinedTextField(
                    value = kartochka[pole.klyuch] ?: "",
                    onValueChange = { nov ->
                        val v = spisok.value.toMutableList()
                        // меняем выбранную карточку
                        v[nomerKartochki.intValue] = v[nomerKartochki.intValue] + (pole.klyuch to nov)
                        spisok.value = v
                    },
                    label = { Text(pole.podpis) },
                    placeholder = { Text(pole.primer) },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp)
                )
            }
            Row(verticalAlignment = Alignment.Top) {
                // Saves every card in the list, not only the selected one.
                Button(onClick = {
                    Kvartiry.sohranit(c, spisok.value)
                    Toast.makeText(c, "Сохранено", Toast.LENGTH_SHORT).show()
                }) { Text("Сохранить") }
                Spacer(Modifier.width(8.dp))
                // The list is saved before the index is marked as main, so the chosen card exists
                // in storage with its current edits.
                OutlinedButton(onClick = {
                    Kvartiry.sohranit(c, spisok.value)
                    Kvartiry.vybratOsnovnuyu(c, nomerKartochki.intValue)
                    Toast.makeText(c, "Теперь отвечаю по этой квартире", Toast.LENGTH_SHORT).show()
                }) { Text("Сделать основной") }
            }
        }
    }

    @Composable
    private fun OtvetyEkran(c: Context) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Text(
                "В фигурных скобках — данные из карточки квартиры. Пустое поле — ответ не предлагается. " +
                "{?поле} — необязательное: пустое просто пропускается. " +
                "Из брони: {гость}, {даты}.",
                color = Color.Gray, fontSize = 13.sp
            )
            // Only topics that have a default answer get an editor. Topics with an empty otvet are
            // not listed.
            for (tema in Temy.VSE.filter { it.otvet.isNotEmpty() }) {
                // The state is keyed by tema.ident so each topic in the loop keeps its own text.
                // Typing is not persisted until Save is pressed.
                var tekst by remember(tema.ident) { mutableStateOf(Otvety.tekst(c, tema)) }
                // Topics with zvat set are prefixed with a red circle in the heading.
                val chelovek = if (tema.zvat) "🔴 " else ""
                Text("$chelovek${tema.nazvanie}", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
                OutlinedTextField(value = tekst, onValueChange = { tekst = it },
                    modifier = Modifier.fillMaxWidth())
                Row(verticalAlignment = Alignment.Top) {
                    TextButton(onClick = {
                        Otvety.sohranit(c, tema, tekst)
                        Toast.makeText(c, "Сохранено", Toast.LENGTH_SHORT).show()
                    }) { Text("Сохранить") }
                    // The reset button appears only when Otvety.svoy reports a custom text. It
                    // stores the default and also resets the field, so the screen matches storage.
                    if (Otvety.svoy(c, tema)) TextButton(onClick = {
                        Otvety.sohranit(c, tema, tema.otvet)
                        tekst = tema.otvet
                    }) { Text("Вернуть стандартный") }
                }
            }
        }
    }

    @Composable
    private fun Eshche(c: Context) {
        // The list is loaded once and re-read from storage after each removal.
        val neGosti = remember { mutableStateOf(Predlozheniya.spisokNeGostey(c)) }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            PodklyucheniyaEkran(c)
            Text(
                "Доступ к уведомлениям: " + (if (dostup) "✅ включён" else "⛔ выключен"),
                fontWeight = FontWeight.Bold
            )
            Button(onClick = { otkrytDostup(c) }) { Text("Открыть настройки доступа") }
            Text(
                "Слушаю: " + Slushatel.MESSENDZHERY.values.distinct().joinToString(", "),
                color = Color.Gray, fontSize = 13.sp
            )
            Text("Не гости (эти чаты не разбираю)", modifier = Modifier.padding(top = 16.dp), fontWeight = FontWeight.Bold)
            // With an empty list only the hint is shown. The loop below then adds no rows.
            if (neGosti.value.isEmpty()) Text(
                "Пусто. В уведомлении-предложении есть кнопка «Не гость».",
                color = Color.Gray, fontSize = 13.sp
            )
            for (imya in neGosti.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(imya, Modifier.weight(1f))
                    TextButton(onClick = {
                        Predlozheniya.ubratNeGostya(c, imya)
                        neGosti.value = Predlozheniya.spisokNeGostey(c)
                    }) { Text("Убрать") }
                }
            }
            Text("Обновления", modifier = Modifier.padding(top = 16.dp), fontWeight = FontWeight.Bold)
            Text("Установлена версия 0.3. Проверяю сам раз в 6 часов.",
                fontSize = 13.sp)
            // Triggers the same check that onResume runs. Its status text is shown below when
            // non-empty.
            Button(onClick = { Obnovlenie.proverit(c) }) { Text("Проверить обновления") }
            if (Obnovlenie.sostoyanie.isNotEmpty()) Text(Obnovlenie.sostoyanie, color = Color.Gray, fontSize = 13.sp)
            Text("Как это работает", modifier = Modifier.padding(top = 16.dp), fontWeight = FontWeight.Bold)
            Text(
                "Гость пишет вам в мессенджер → я узнаю, о чём вопрос, и предлагаю готовый " +
                "ответ с данными квартиры. Нажмите «Отправить» в уведомлении — ответ уйдёт " +
                "из того же мессенджера с вашего аккаунта. Сам я пока ничего не отправляю. " +
                "Брони беру прямо из RealtyCalendar и Bnovo с вашим входом; пароли хранятся " +
                "в телефоне зашифрованными. " +
                "Если включены отчёты разработчику — раз в 30 минут отправляю журнал работы (без паролей, реквизитов, Wi-Fi и кодов доступа).",
                fontSize = 13.sp
            )
            // Clearing the log leaves this tab unchanged. The message tab reloads its list only
            // when Zhurnal.versiya changes.
            TextButton(onClick = { Zhurnal.ochistit(c) }) { Text("Очистить журнал") }
        }
    }

    @Composable
    private fun PodklyucheniyaEkran(c: Context) {
        // Each field starts from the value stored under its key and is edited only in memory until
        // the save button runs.
        val rcLogin = remember { mutableStateOf(Shifr.vzyat(c, "rc_login")) }
        val rcParol = remember { mutableStateOf(Shifr.vzyat(c, "rc_parol")) }
        val bnId = remember { mutableStateOf(Shifr.vzyat(c, "bnovo_id")) }
        val bnKey = remember { mutableStateOf(Shifr.vzyat(c, "bnovo_klyuch")) }
        val itog = remember { mutableStateOf(Podklyucheniya.posledniyItog(c)) }
        val zhdu = remember { mutableStateOf(false) }
        val otchety = remember { mutableStateOf(Otchety.vklyucheny(c)) }
        Text("Подключения: брони", fontWeight = FontWeight.Bold)
        Text(
            "По брони узнаю, чей это гость и какая у него квартира. Пароли хранятся в телефоне " +
            "зашифрованными и уходят только в RealtyCalendar и Bnovo.",
            color = Color.Gray, fontSize = 13.sp
        )
        Text("RealtyCalendar", modifier = Modifier.padding(top = 8.dp), fontWeight = FontWeight.Medium)
        OutlinedTextField(rcLogin.value, { rcLogin.value = it }, label = { Text("Логин") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(rcParol.value, { rcParol.value = it }, label = { Text("Пароль") },
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth())
        Text("Bnovo", modifier = Modifier.padding(top = 8.dp), fontWeight = FontWeight.Medium)
        // Only digits are kept, so typing "12a3" leaves "123".
        OutlinedTextField(bnId.value, { bnId.value = it.filter { ch -> ch.isDigit() } },
            label = { Text("ID счёта") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(bnKey.value, { bnKey.value = it }, label = { Text("Ключ API") },
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth())
        // Login, account id and key are stored trimmed, while the password is stored exactly as
        // typed. After sbrositVhod the load runs in the background. zhdu disables the button until
        // the result arrives, so a second load cannot start meanwhile. The text returned by
        // obnovit, or an error message from vFone, replaces "Загружаю…".
        Button(onClick = {
            Shifr.polozhit(c, "rc_login", rcLogin.value.trim())
            Shifr.polozhit(c, "rc_parol", rcParol.value)
            Shifr.polozhit(c, "bnovo_id", bnId.value.trim())
            Shifr.polozhit(c, "bnovo_klyuch", bnKey.value.trim())
            Podklyucheniya.sbrositVhod()
            zhdu.value = true; itog.value = "Загружаю…"
            vFone({
                val r = Podklyucheniya.obnovit(c)
                // Reports are sent after the booking load, inside the same background task, and do
                // not change the text shown.
                Otchety.otoslat(c)
                r
            }) {
                itog.value = it; zhdu.value = false
            }
        }, enabled = !zhdu.value, modifier = Modifier.padding(top = 6.dp)) { Text("Сохранить и загрузить брони") }
        if (itog.value.isNotEmpty()) Text(itog.value, fontSize = 13.sp)
        // The booking count is read from storage on every recomposition of this block.
        val broney = Broni.vse(c).size
        if (broney > 0) Text(
            "В телефоне броней: $broney. Обновляю сам раз в 30 минут; нет интернета — отвечаю по копии.",
            color = Color.Gray, fontSize = 13.sp
        )
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 16.dp)) {
            Column(Modifier.weight(1f)) {
                Text("Отчёты разработчику", fontWeight = FontWeight.Bold)
                Text(
                    "Журнал работы для улучшения ответов: сообщения гостей, предложенные ответы, " +
                    "нажатия. Без паролей, реквизитов, Wi-Fi и кодов.",
                    color = Color.Gray, fontSize = 13.sp
                )
            }
            // The local state changes together with the stored setting, so the switch reflects the
            // new value at once.
            Switch(checked = otchety.value, onCheckedChange = {
                otchety.value = it; Otchety.vklyuchit(c, it)
            })
        }
        BlokKodaDostupa()
        HorizontalDivider(Modifier.padding(vertical = 16.dp))
    }

    private fun otkrytDostup(c: Context) {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when c is not an Activity context.
        c.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun dostupVklyuchen(c: Context): Boolean {
        // The secure setting holds the enabled listeners as colon-separated flattened component
        // names, such as "pkg.a/pkg.a.X:pkg.b/pkg.b.Y". A missing value means none are enabled.
        val s = Settings.Secure.getString(c.contentResolver, "enabled_notification_listeners") ?: return false
        val svoy = ComponentName(c, Slushatel::class.java).flattenToString()
        // Only an exact match of this app's flattened listener name counts. A partial substring
        // match does not.
        return s.split(":").any { it == svoy }
    }
}

/*
 * Sorts a guest's free-text message into one of a fixed list of topics by regular expressions,
 * with no network or model calls. uznat normalizes the text once and checks it against VSE in list
 * order, so the first Tema whose pattern is found anywhere in the text wins. The chosen Tema
 * carries a reply template whose {…} placeholders are returned as literal text, plus a zvat flag
 * marking topics that also need the host. The only shared state is the read-only VSE list, built
 * once when Temy is first used.
 */
package ru.valrevia.avtokonserzh

/**
 * Распознавание темы по тексту — оффлайн, без обращений к моделям.
 * Темы проверяются по порядку, побеждает первое совпадение.
 */
data class Tema(
    val ident: String,
    val nazvanie: String, // подпись темы
    val slova: Regex, // совпадение = тема опознана
    val otvet: String, // шаблон ответа с подстановками {…}
    val zvat: Boolean = false, // после этой темы позвать хозяина
)

/**
 * A stateless singleton, so uznat can be called from any caller without setup.
 */
object Temy {
    /**
     * The order of this list is the matching priority, so specific topics must stay above the
     * broad ones they overlap with. For example, "когда вернут залог" matches zalog_vozvrat before
     * the plain "залог" in zalog. "Замок не открывается" hits "замок не" in ne_otkryvaetsya before
     * "замок" in zaselenie, while "код от замка" falls through to zaselenie. A message starting
     * with "оплатил залог, когда вернут?" goes to oplatil, since that entry comes first. zhaloba
     * is first so that a complaint mixed with any other question, such as "не отвечаете, где
     * ключи?", is routed to it. Every pattern is written in lower case because the input is
     * lowercased before matching.
     */
    val VSE: List<Tema> = listOf(
        Tema(
            ident = "zhaloba", nazvanie = "Жалоба / не отвечаете",
            slova = """не отвеча|никто не отвеча|ответ будет|не вижу ответ|про меня не забыли|обман|мошен|таракан|клоп|грязн|не убран|воня|ужас|кошмар|верните деньги|жалоб|полици""".toRegex(),
            otvet = "Извините, что заставили ждать. Уже разбираюсь — вернусь к вам в ближайшие минуты.",
            zvat = true,
        ),
        Tema(
            ident = "ne_otkryvaetsya", nazvanie = "Не открывается замок / дверь",
            slova = """не открыва|не получается (открыть|зайти|войти)|не подходит код|код не (подходит|работает)|несколько раз ввел|замок не|дверь не""".toRegex(),
            otvet = "Сейчас помогу. Напишите, пожалуйста, что видите на замке. Если не получится — сразу позвоню.",
            zvat = true,
        ),
        Tema(
            ident = "oplatil", nazvanie = "Гость пишет, что оплатил",
            slova = """^(я )?(уже )?(оплатил|оплатила|оплатили|перевел|перевела|перевели|перевёл|отправил|отправила|скинул|скинула)|\b(оплатил|оплатила|оплатили|перевел|перевела|перевёл|скинул[аи]?)\b""".toRegex(),
            otvet = "Спасибо! Подскажите, пожалуйста, от кого был перевод — имя и первая буква фамилии? Сверю поступление.",
        ),
        Tema(
            ident = "zalog_vozvrat", nazvanie = "Когда вернут залог",
            slova = """(залог|депозит).{0,40}(верн|возвра)|(верн|возвра).{0,40}(залог|депозит)|что (там )?(с|на сч[её]т) залог""".toRegex(),
            otvet = "Залог возвращаем после выезда, как только проверим квартиру. Банк зачисляет его на ту же карту.",
        ),
        Tema(
            ident = "zalog", nazvanie = "Залог: зачем и как внести",
            slova = """залог|депозит|страхов""".toRegex(),
            otvet = "Залог — гарантия сохранности квартиры, как в гостинице. Он полностью возвращается после выезда, если всё в порядке. {как_внести_залог}",
        ),
        Tema(
            ident = "vyezd", nazvanie = "Выезд: куда ключи",
            slova = """куда (положить|оставить) ключ|ключ[иа]? (оставить|куда)|при выезде|уезжа|выезжа|съезжа""".toRegex(),
            otvet = "{инструкция_выезда} Напишите, пожалуйста, когда выйдете.",
        ),
        Tema(
            ident = "oplata", nazvanie = "Оплата: куда и сколько",
            slova = """оплат|оплачу|переве(сти|ду)|перевод|скидыва|скинуть|реквизит|куда (платить|переводить|скинуть)|остаток|оставш|доплат|деньг|денюж|сколько (с меня|будет|стоит)|на карту|номер карты""".toRegex(),
            otvet = "Оплата проживания{?остаток_фраза} — переводом по реквизитам: {реквизиты}. Залог — отдельный платёж, он возвращается после выезда.",
        ),
        Tema(
            ident = "na_meste", nazvanie = "Гость на месте / у двери",
            slova = """на месте|приехал|приехали|у двери|у подъезда|стоим\b|подъехал|мы тут|я тут""".toRegex(),
            otvet = "{инструкция_заезда} Если что-то не получается — напишите, что видите.",
        ),
        Tema(
            ident = "opozdanie", nazvanie = "Задерживается, в пути",
            slova = """задерж|опозда|позже приед|в пути|(^|[\s,.!])едем|подъезжа|прил[её]т|поезд|рейс|будем через|буду через|скоро будем""".toRegex(),
            otvet = "Спасибо, что предупредили! Ничего страшного — заселение удалённое, всё будет готово.",
        ),
        Tema(
            ident = "vremya", nazvanie = "Время заезда и выезда, ранний и поздний",
            slova = """во сколько|раньше|пораньше|позже|попозже|ранн|поздн|заселени[ея] (в|с)|выезд|освобод|check.?in|до \d{1,2}[:.]?\d{0,2}|после \d{1,2}""".toRegex(),
            otvet = "Заселение с {заселение}, выезд до {выезд}. Ранний заезд — {цена_раннего} ₽ за каждый час раньше {заселение}, поздний выезд — {цена_позднего} ₽ за каждый час после {выезд}. Во сколько планируете?",
        ),
        Tema(
            ident = "zaselenie", nazvanie = "Как заселиться: адрес, подъезд, ключи",
            slova = """ключ|код|замок|замк|домофон|подъезд|как (попасть|зайти|войти|заселит)|инструкц|адрес|номер квартиры|этаж|сейф|ключниц""".toRegex(),
            otvet = "Адрес: {адрес}. Заселение с {заселение}. {инструкция_заезда}",
        ),
        Tema(ident = "wifi", nazvanie = "Wi-Fi", slova = """wi.?fi|вай.?фай|вайфай|интернет|роутер|пароль от""".toRegex(), otvet = "Wi-Fi: {вайфай}"),
        Tema(
            ident = "belyo", nazvanie = "Постельное бельё, полотенца",
            slova = """постельн|бель[её]|полотенц|подушк|одеял|второй комплект""".toRegex(),
            otvet = "Постельное бельё и полотенца есть. {где_бельё}",
        ),
        Tema(
            ident = "byt", nazvanie = "Горячая вода, бойлер, техника",
            slova = """горяч|бойлер|водонагрев|кондиционер|кондер|телевизор|плит[аеу]|стирал|утюг|фен\b|отоплен|холодно|душ\b""".toRegex(),
            otvet = "{как_пользоваться} Если не получится — напишите, помогу.",
        ),
        Tema(
            ident = "pravila", nazvanie = "Правила: курение, животные, гости",
            slova = """кури|курен|животн|собак|кошк|питом|вечеринк|гостей можно|можно гостей|сколько человек|доп(олнительн)?\.? ?мест|раскладушк|диван""".toRegex(),
            otvet = "{правила}",
        ),
        Tema(
            ident = "parkovka", nazvanie = "Парковка",
            slova = """парков|припарк|машин[аеуы]|шлагбаум""".toRegex(),
            otvet = "{парковка}",
        ),
        Tema(
            ident = "dokumenty", nazvanie = "Отчётные документы",
            slova = """документ|отчетн|отчётн|командиров|договор(?![июя])|квитанц|сч[её]т на|бухгалтер|кассов""".toRegex(),
            otvet = "{документы}",
        ),
        Tema(
            ident = "zabyli", nazvanie = "Забыли вещь",
            slova = """забыл[аи]?|оставил[аи]? (вещ|в квартир)""".toRegex(),
            otvet = "Сейчас проверим. Как вам удобнее забрать: заехать или отправить?",
            zvat = true,
        ),
        Tema(
            ident = "svobodno", nazvanie = "Свободно ли, продление, цена",
            slova = """свободн|занят[оа]?\b|продлить|продлен|сколько (за сутки|за ночь)|цена|стоимост|скидк|забронир""".toRegex(),
            otvet = "Сейчас проверю даты и напишу.",
            zvat = true,
        ),
        Tema(
            ident = "spasibo", nazvanie = "Спасибо / хорошо",
            slova = """^(спасибо|спс|благодар|ок|окей|хорошо|отлично|понял|поняла|понятно|принято|супер|ага|угу|ладно|договорились)[\s!.,)😊🙂👌🙏👍]*$""".toRegex(),
            otvet = "",
        ),
    )

    /**
     * Returns the first matching Tema, or null when the text is blank or no pattern matches; both
     * cases look the same to the caller.
     */
    fun uznat(tekst: String): Tema? {
        // Lowercasing and folding 'ё' to 'е' let patterns written with 'е' match either spelling,
        // so "приём" and "прием" read alike. Trimming removes edge spaces, so patterns anchored
        // with ^ and $ (oplatil, spasibo) can see the real start and end of the message.
        val t = tekst.lowercase().replace('ё', 'е').trim()
        // Whitespace-only input is rejected here rather than scanned against every pattern.
        if (t.isEmpty()) return null
        // containsMatchIn searches for the pattern anywhere, not a whole-string match, so most
        // topics fire on a fragment inside a longer sentence. spasibo is anchored at both ends, so
        // it matches only a short acknowledgement such as "спасибо!" and nothing with more words.
        // For example, "спасибо, а где ключи" is instead caught earlier by "ключ" in zaselenie.
        return VSE.firstOrNull { it.slova.containsMatchIn(t) }
    }
}

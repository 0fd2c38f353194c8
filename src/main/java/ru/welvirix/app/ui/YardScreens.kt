/*
 * Provides the yard-side screens (login, incoming requests, part editor, profile and stock), the
 * hours editor and city picker, and the small state factories and actions that these screens and
 * the callbacks around them share. Screen data comes from the caller as plain values and
 * callbacks; local state comes from yardState and flagState, wrapped in remember so each screen
 * keeps one state per visit. The part editor never changes its draft in place: every edit builds a
 * copy and hands it to onChange. Composables that must return Any hand their drawing to a private
 * body composable and return Unit.
 */
package ru.welvirix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.actions.TourDismissAction
import domain.RequestStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import model.PartStatus
import ru.welvirix.app.data.CityDto
import ru.welvirix.app.data.InventoryItemDto
import ru.welvirix.app.data.PartDraft
import ru.welvirix.app.data.PartDto
import ru.welvirix.app.data.RequestEventDto

// =============================================================================================
// Local states of the yard screens. The Java merged lambdas (BooleanScreenAction 2-4,
// YardScreenNoArgAction 0-20) call these; each initializer returns a fresh state.
// =============================================================================================

/** LoginScreen: the password or code is shown (BooleanScreenAction kind 2). */
fun loginToggle(value: Boolean): MutableState<Boolean> = mutableStateOf(value)

/** YardProfileScreen: the city block is open for editing (BooleanScreenAction kind 3). */
fun yardProfileEditCityState(value: Boolean): MutableState<Boolean> = mutableStateOf(value)

/** Registration: the password is shown (BooleanScreenAction kind 4). */
fun registerFlagState(value: Boolean): MutableState<Boolean> = mutableStateOf(value)

/** Kind 0: the hours editor's scrim swallows taps, it does not close the editor. */
fun hoursEditorNoOpAction(): Any = Unit

/** Kind 1: the hours editor's format hint is open. */
fun hoursEditorHintState(): MutableState<Boolean> = mutableStateOf(false)

/** Kind 2: the e-mail confirmation code being typed. */
fun yardProfileCodeState(): MutableState<String> = mutableStateOf("")

/** Kind 3: a code was requested in this visit. */
fun yardProfileCodeSentState(): MutableState<Boolean> = mutableStateOf(false)

/** Kind 4: the logout confirmation is shown. */
fun yardProfileConfirmLogoutState(): MutableState<Boolean> = mutableStateOf(false)

/** Kind 5: the check message under the code field. */
fun yardProfileCodeErrorState(): MutableState<String> = mutableStateOf("")

/** Kind 6: how many times a code was requested in this visit. */
fun yardProfileSendsState(): MutableState<Int> = mutableStateOf(0)

/** Kind 7: the city is being detected (until the city changes). */
fun yardProfileDetectingState(): MutableState<Boolean> = mutableStateOf(false)

/** Kind 8: the code last sent for checking. */
fun yardProfileCheckedCodeState(): MutableState<String> = mutableStateOf("")

/** Kind 9: the logout confirmation's scrim swallows taps. */
fun yardProfileNoOpAction(): Any = Unit

/** Kind 10: registration e-mail. */
fun registerEmailState(): MutableState<String> = mutableStateOf("")

/** Kind 11: registration login (phone). */
fun registerLoginState(): MutableState<String> = mutableStateOf("")

/** Kind 12: registration password. */
fun registerPasswordState(): MutableState<String> = mutableStateOf("")

/** Kind 13: registration yard name. */
fun registerYardNameState(): MutableState<String> = mutableStateOf("")

/** Kind 14: registration city. */
fun registerCityState(): MutableState<String> = mutableStateOf("")

/** Kind 15: registration address. */
fun registerAddressState(): MutableState<String> = mutableStateOf("")

/** Kind 16: registration contact phone. */
fun registerContactPhoneState(): MutableState<String> = mutableStateOf("")

/** Kind 17: the inventory text filter. */
fun inventoryFilterState(): MutableState<String> = mutableStateOf("")

/** Kind 18: the launch checklist is expanded. */
fun inventoryExpandedState(): MutableState<Boolean> = mutableStateOf(true)

/** Kind 19: sold and removed parts are hidden from the inventory. */
fun inventoryOnlyActiveState(): MutableState<Boolean> = mutableStateOf(false)

/** Kind 20 (and any other): the part editor's "more details" section is open. */
fun partEditorMoreState(): MutableState<Boolean> = mutableStateOf(false)

/**
 * Casts the state YardScreenNoArgAction returns for a kind; callers wrap it in remember so the
 * factory runs once per composition. The cast only checks for MutableState, because the type
 * argument is erased, so asking for the wrong T shows up only where the value is used.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> yardState(kind: Int): MutableState<T> = YardScreenNoArgAction(kind).invoke() as MutableState<T>

/**
 * Same for Boolean states built by BooleanScreenAction, with false as the starting value.
 */
@Suppress("UNCHECKED_CAST")
private fun flagState(kind: Int): MutableState<Boolean> = BooleanScreenAction(kind, false).invoke() as MutableState<Boolean>

// =============================================================================================
// Small actions the Java callbacks run
// =============================================================================================

/** A city row was tapped (BuyerScreenAction kind 6 and any other). */
fun cityPicked(onPick: (CityDto?) -> Unit, city: CityDto): Any = onPick(city)

/** The first problem of the week's hours, or null when every day is valid (ScreenMapper kind 8). */
fun firstHoursProblem(days: List<DayHours>): String? = days.firstNotNullOfOrNull { it.problem }

/** Input filter for a yard name: no leading spaces, at most 60 characters (ScreenMapper kind 9). */
fun filterYardName(text: String): String = text.trimStart().take(60)

/** Input filter for a phone: digits, "+", spaces, brackets and dashes, at most 20 (ScreenMapper kind 10). */
fun filterPhone(text: String): String = text.filter { it.isDigit() || it in "+ ()-" }.take(20)

/** YardDraftHandler kind 0: the part title. */
fun editDraftName(onChange: (PartDraft) -> Unit, draft: PartDraft, text: String): Any = onChange(draft.copy(title = text))

/** YardDraftHandler kind 1: the OEM number. */
fun editDraftNumber(onChange: (PartDraft) -> Unit, draft: PartDraft, text: String): Any = onChange(draft.copy(oem = text))

/** YardDraftHandler kind 2: the price, digits only. */
fun editDraftPrice(onChange: (PartDraft) -> Unit, draft: PartDraft, text: String): Any =
    onChange(draft.copy(price = text.filter { it.isDigit() }.take(9)))

/** YardDraftHandler kind 3: a title picked from the suggestions. */
fun pickDraftTitle(onChange: (PartDraft) -> Unit, draft: PartDraft, item: SuggestItem): Any =
    onChange(draft.copy(title = item.name))

/** YardDraftHandler kind 4: the condition. */
fun editDraftCondition(onChange: (PartDraft) -> Unit, draft: PartDraft, text: String): Any = onChange(draft.copy(condition = text))

/** YardDraftHandler kind 5 and up: the comment. */
fun editDraftComment(onChange: (PartDraft) -> Unit, draft: PartDraft, text: String): Any = onChange(draft.copy(comment = text))

/** YardDraftSubmitHandler kind 0: the make; a new make clears the model and its query. */
fun editDraftMake(onChange: (PartDraft) -> Unit, draft: PartDraft, modelQuery: MutableState<String>, text: String): Any {
    // Cleared first so the model suggestions restart with an empty query and show nothing left
    // over from the previous make.
    modelQuery.value = ""
    // The model is dropped together with the make.
    return onChange(draft.copy(make = text, model = ""))
}

/** YardDraftSubmitHandler kind 1: a model picked from the suggestions. */
fun pickDraftModel(
    onChange: (PartDraft) -> Unit, draft: PartDraft, modelQuery: MutableState<String>, item: SuggestItem,
): Any {
    // Writing the picked name into modelQuery restarts Suggestions with a query equal to its own
    // picked value, so the list stays closed instead of reloading for the name just chosen.
    modelQuery.value = item.name
    return onChange(draft.copy(model = item.name))
}

/** The editor's "Камера" (TourDismissAction selector 1): mark the camera busy, then open it. */
fun startCamera(flag: Boolean, action: () -> Unit, busy: MutableState<Boolean>): Any {
    // Set before the action so "Камера открывается…" shows at once; PartEditorScreen clears it
    // when the photo count changes.
    busy.value = flag
    return action()
}

// =============================================================================================
// Pieces the Java slots draw
// =============================================================================================

/** One pending step of the launch checklist (LaunchStepSlot kind 0). */
@Composable
internal fun launchRow(step: LaunchStep, changed: Int): Any {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Panel).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Pending steps get an orange bullet, done ones a green tick.
        Text(if (step.ok) "✓" else "•", color = if (step.ok) Ok else Accent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Column(Modifier.weight(1f)) {
            Text(step.label, color = Ink, fontWeight = FontWeight.Medium)
            // The note shows only when present; isNullOrBlank lets step.note be used as a String
            // after the check.
            if (!step.note.isNullOrBlank()) Text(step.note, color = Muted, fontSize = 12.sp)
        }
        // Copied to a local so the null check below covers the exact value handed to clickable.
        val click = step.onClick
        // The action text shows, and is tappable, only when both label and handler are set; in
        // InventoryScreen only the "Первая деталь" step sets them.
        if (step.action != null && click != null) {
            // Padding is inside clickable, so the whole padded area, at least 40dp tall, takes the
            // tap.
            Text(
                step.action,
                Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = click).heightIn(min = 40.dp)
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                color = Accent, fontWeight = FontWeight.SemiBold,
            )
        }
    }
    return Unit
}

/** One finished step of the launch checklist, as a chip (LaunchStepSlot kind 1). */
@Composable
internal fun launchChip(step: LaunchStep, changed: Int): Any {
    // The tint is green whatever step.ok is; InventoryScreen passes only finished steps here.
    Text(
        (if (step.ok) "✓ " else "• ") + step.label,
        Modifier.clip(RoundedCornerShape(99.dp)).background(Ok.copy(alpha = 0.16f)).padding(horizontal = 10.dp, vertical = 6.dp),
        color = if (step.ok) Ok else Muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
    )
    return Unit
}

/** The inventory list (YardListSlot kind 1): the part rows with status badges. */
@Composable
fun yardItemsList(items: List<PartDto>, onItem: (PartDto) -> Unit, changed: Int): Any {
    // A composable that returns a value has no group of its own; the body gets one.
    YardItemsListBody(items, onItem)
    return Unit
}

@Composable
private fun YardItemsListBody(items: List<PartDto>, onItem: (PartDto) -> Unit) {
    // An empty list gets one line of text instead of the cards.
    if (items.isEmpty()) {
        Text("На складе пока нет деталей.", color = Muted)
    } else {
        // A non-empty list is drawn by PartCardCallback with the list and a full-width modifier.
        PartCardCallback(items, Modifier.fillMaxWidth(), 0, 0, 0).invoke(currentComposer, 0)
    }
}

/**
 * The city picker (HomeStatsScreenFunction kind 2): a search field over the cities, "Вся Россия"
 * and one row per matching city. [onPick] gets the city (null for the whole country).
 */
@Composable
fun cityPicker(query: String, cities: List<CityDto>, onPick: (CityDto?) -> Unit, onQuery: (String) -> Unit, changed: Int): Any {
    // A composable that returns a value has no group of its own; the body gets one.
    CityPickerBody(query, cities, onPick, onQuery)
    return Unit
}

@Composable
private fun CityPickerBody(query: String, cities: List<CityDto>, onPick: (CityDto?) -> Unit, onQuery: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Every keystroke goes to onQuery; the filter below uses the query as the caller passes it
        // back in.
        Field("Город", query, "Начните вводить название", onChange = onQuery)
        // Always first and never filtered; it reports null rather than a city.
        CityRow("Вся Россия", "") { onPick(null) }
        // Trimmed so surrounding spaces don't stop a match.
        val q = query.trim()
        // Case-insensitive substring match on name or region: "моск" matches "Москва" and any city
        // whose region contains it; an empty query lists every city.
        cities.filter { q.isEmpty() || it.name.contains(q, true) || it.region.contains(q, true) }.forEach { city ->
            CityRow(city.name, city.region) { BuyerScreenAction(onPick, 6, city).invoke() }
        }
    }
}

@Composable
private fun CityRow(name: String, region: String, onClick: () -> Unit) {
    // clip comes before background and clickable, so the fill and the tap ripple share the rounded
    // shape; 48dp minimum keeps the row tall enough to tap.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Panel).clickable(onClick = onClick)
            .heightIn(min = 48.dp).padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(name, color = Ink, fontWeight = FontWeight.Medium)
        // The region is hidden when blank or equal to the name, so a city whose region bears its
        // own name is not printed twice.
        if (region.isNotBlank() && region != name) Text(region, color = Muted, fontSize = 12.sp)
    }
}

/**
 * Monday first; index i of a week list matches weekDays[i].
 */
private val weekDays = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")

/**
 * Indices 0 to 4 (Monday to Friday) are open 09:00–18:00, index 5 (Saturday) 10:00–16:00, index 6
 * (Sunday) closed with empty times.
 */
private val defaultWeek = List(7) { i ->
    when (i) {
        in 0..4 -> DayHours(true, "09:00", "18:00")
        5 -> DayHours(true, "10:00", "16:00")
        else -> DayHours(false, "", "")
    }
}

/**
 * The hours editor (ScreenArgsHandler kind 1): seven day rows and "Сохранить часы". [onSave] gets
 * the week only when every day passes [DayHours.problem]; otherwise the first problem is shown.
 */
@Composable
fun hoursEditor(onClose: () -> Unit, onSave: (List<DayHours>) -> Unit, changed: Int, defaults: Int): Any {
    // A composable that returns a value has no group of its own; the body gets one.
    HoursEditorBody(onClose, onSave)
    return Unit
}

@Composable
private fun HoursEditorBody(onClose: () -> Unit, onSave: (List<DayHours>) -> Unit) {
    // Starts from defaultWeek each time the editor enters composition; no current hours are passed
    // in.
    var days by remember { mutableStateOf(defaultWeek) }
    // Error from the last save attempt; any edit clears it.
    var error by remember { mutableStateOf<String?>(null) }
    // Hint state from YardScreenNoArgAction kind 1, closed at first.
    val hintOpen = remember { yardState<Boolean>(1) }
    // Dimmed full-screen scrim; its click has no indication, so taps on it show no ripple.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))
            .clickable(remember { MutableInteractionSource() }, null) { YardScreenNoArgAction(0).invoke() },
        contentAlignment = Alignment.Center,
    ) {
        // The card is centred and scrolls, so all seven rows stay reachable on short screens.
        Column(
            Modifier.tabletColumn().padding(12.dp).clip(RoundedCornerShape(16.dp)).background(PageColor)
                .verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Часы работы", color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // The same text switches between the short prompt and the full hint.
            Text(
                if (hintOpen.value) "Время — ЧЧ:ММ, конец дня позже начала. Нажмите «Открыто», чтобы сделать день выходным." else "Как заполнять?",
                Modifier.clickable { hintOpen.value = !hintOpen.value }.padding(vertical = 4.dp),
                color = if (hintOpen.value) Muted else Accent, fontSize = 13.sp,
            )
            days.forEachIndexed { i, d ->
                fun set(v: DayHours) {
                    // Copies the list with day i replaced and assigns the copy, which is what
                    // makes the state see a change and recompose.
                    days = days.toMutableList().also { it[i] = v }
                    error = null
                }
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Panel).padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Fixed 28dp so the time fields line up across all rows.
                    Text(weekDays[i], color = Ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(28.dp))
                    if (d.open) {
                        // Input is cut to five characters, the length of "HH:MM"; whether it is a
                        // valid time is checked only on save.
                        Box(Modifier.weight(1f)) { Field("", d.from, "09:00") { set(d.copy(from = it.take(5))) } }
                        Text("–", color = Muted)
                        Box(Modifier.weight(1f)) { Field("", d.to, "18:00") { set(d.copy(to = it.take(5))) } }
                    } else {
                        Text("закрыто весь день", color = Muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    }
                    // Closing keeps from and to, so opening again restores them; blank times are
                    // filled with 09:00 and 18:00.
                    Text(
                        if (d.open) "Открыто" else "Выходной",
                        Modifier.clip(RoundedCornerShape(99.dp))
                            .background(if (d.open) Ok.copy(alpha = 0.18f) else Dim.copy(alpha = 0.18f))
                            .clickable {
                                set(if (d.open) d.copy(open = false) else d.copy(open = true, from = d.from.ifBlank { "09:00" }, to = d.to.ifBlank { "18:00" }))
                            }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        color = if (d.open) Ok else Muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            error?.let { Text(it, color = SoldColor, fontWeight = FontWeight.Medium) }
            OrangeButton("Сохранить часы") {
                // ScreenMapper kind 8 returns the first problem as a String or null; null saves
                // the whole week through onSave, otherwise the problem is shown and nothing is
                // saved.
                val problem = ScreenMapper(8).invoke(days) as String?
                if (problem == null) onSave(days) else error = problem
            }
            // Cancel calls onClose and does not save.
            PlainButton("Отмена", onClose)
        }
    }
}

// =============================================================================================
// Screens
// =============================================================================================

/** Title and subtitle of a screen (the app's top bar sits above it). */
@Composable
private fun ScreenHeader(title: String, subtitle: String) {
    // Same width rule as the screen bodies, so the header lines up with the content below.
    Column(Modifier.tabletColumn().padding(start = 16.dp, end = 16.dp, top = 14.dp)) {
        Text(title, color = Ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // A blank subtitle is skipped and the title stands alone.
        if (subtitle.isNotBlank()) Text(subtitle, color = Muted, fontSize = 13.sp)
    }
}

/** A quiet full-width button: panel fill, hairline border, ink text. */
@Composable
private fun PlainButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so a weight from a Row sets the slot and fillMaxWidth
    // fills only that slot.
    Box(
        modifier.fillMaxWidth().heightIn(min = 48.dp).clip(RoundedCornerShape(14.dp)).background(Panel)
            .border(1.dp, Line, RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun SectionPanel(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Panel).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

/** Yard login: login and password (or code), "Войти", help and back to buyer mode. */
@Composable
fun LoginScreen(onLogin: (String, String) -> Unit, onBack: () -> Unit, onHelp: () -> Unit) {
    // login and code are saveable, so they survive activity recreation; hint is not.
    var login by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var hint by remember { mutableStateOf("") }
    // Password visibility from BooleanScreenAction kind 2, false at first, handed to Field as its
    // shown state.
    val shown = remember { flagState(2) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenHeader("Вход для разборки", "склад, заявки и объявления")
        Column(Modifier.tabletColumn().screenBody(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Войдите, чтобы вести склад, публиковать детали и отвечать на заявки.", color = Muted)
            // Any edit clears the hint.
            Field("Логин или телефон", login, "например, center") { login = it; hint = "" }
            Field("Пароль или код", code, "пароль", secret = true, shown = shown) { code = it; hint = "" }
            if (hint.isNotEmpty()) Text(hint, color = SoldColor)
            OrangeButton("Войти") {
                // Blank values show the hint; otherwise the login goes out trimmed ("  center "
                // becomes "center") and the code goes out as typed.
                if (login.isBlank() || code.isBlank()) hint = "Введите логин и пароль" else onLogin(login.trim(), code)
            }
            PlainButton("Помощь", onHelp)
            PlainButton("Назад", onBack)
        }
    }
}

private fun requestStatusLabel(status: String): String =
    when (runCatching { RequestStatus.valueOf(status) }.getOrNull()) {
        RequestStatus.NEW -> "Новая"
        RequestStatus.IN_WORK -> "В работе"
        RequestStatus.CLOSED -> "Закрыта"
        // Unknown statuses, such as "new" in lower case, are shown as they came.
        null -> status
    }

/** The yard's incoming requests, each with "В работу" and "Закрыть". */
@Composable
fun YardRequestsScreen(requests: List<RequestEventDto>, yardName: String, yardCity: String, onStatus: (Int, String) -> Unit) {
    Column(Modifier.fillMaxSize()) {
        // Only non-blank parts are joined: both give "Name · City", one gives just that one, none
        // gives an empty subtitle that ScreenHeader drops.
        ScreenHeader("Заявки покупателей", listOf(yardName, yardCity).filter { it.isNotBlank() }.joinToString(" · "))
        if (requests.isEmpty()) {
            Text("Заявок пока нет.", Modifier.tabletColumn().screenBody(), color = Muted)
        }
        // The list is laid out even when empty; it then simply has no items.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Ids must be unique within requests, because LazyColumn does not accept duplicate
            // keys.
            items(requests, key = { it.id }) { r ->
                Column(Modifier.tabletColumn()) {
                    SectionPanel {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Заявка №${r.number}", color = Ink, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            // The colour compares the raw status string, so any value other than
                            // "CLOSED" is coloured as open.
                            Text(requestStatusLabel(r.status), color = if (r.status == "CLOSED") Dim else Accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                        if (r.name.isNotBlank()) SpecLine("Покупатель", r.name)
                        if (r.buyerScore.isNotBlank()) SpecLine("Рейтинг покупателя", r.buyerScore)
                        if (r.phone.isNotBlank()) SpecLine("Телефон", r.phone)
                        // Title and price are joined with blanks dropped: title "Фара" and price
                        // 12500 give "Фара · 12 500 ₽"; a price of 0 gives just "Фара".
                        r.part?.let { p -> SpecLine("Деталь", listOf(p.title, if (p.price > 0) rub(p.price) else "").filter { it.isNotBlank() }.joinToString(" · ")) }
                        // A blank message falls back to customText.
                        val text = r.message.ifBlank { r.customText }
                        if (text.isNotBlank()) Text(text, color = Ink)
                        if (!r.result.isNullOrBlank()) Text(r.result, color = Muted, fontSize = 13.sp)
                        if (r.createdAt.isNotBlank()) Text(r.createdAt, color = Dim, fontSize = 12.sp)
                        // Closed requests show no buttons; IN_WORK ones show only "Закрыть".
                        if (r.status != "CLOSED") Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The strings sent are the same enum names that requestStatusLabel
                            // reads.
                            if (r.status != "IN_WORK") OrangeButton("В работу", Modifier.weight(1f)) { onStatus(r.id, "IN_WORK") }
                            PlainButton("Закрыть", { onStatus(r.id, "CLOSED") }, Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Category codes are stored in draft.category; the labels are what the chips show.
 */
private val partCategories = listOf(
    "HEADLIGHT" to "Фара", "TAILLIGHT" to "Фонарь", "BUMPER" to "Бампер", "DOOR" to "Дверь", "HOOD" to "Капот",
    "FENDER" to "Крыло", "MIRROR" to "Зеркало", "ENGINE" to "Двигатель", "GEARBOX" to "КПП", "WHEEL" to "Диск",
    "RADIATOR" to "Радиатор", "SEAT" to "Сиденье", "OTHER" to "Другое",
)

/** Up to five suggestions for [query] (after a short pause); a tap hands one to [onPick]. */
@Composable
private fun Suggestions(query: String, load: suspend (String) -> List<SuggestItem>, onPick: (SuggestItem) -> Unit) {
    var list by remember { mutableStateOf(emptyList<SuggestItem>()) }
    var picked by remember { mutableStateOf<String?>(null) }
    // Restarts on every query change and cancels the previous run, so together with the delay only
    // a query left unchanged for 300 ms is looked up: typing "Ф", "Фа", "Фар" quickly loads only
    // "Фар".
    LaunchedEffect(query) {
        // Cleared at once so suggestions for an older query never sit under the new text.
        list = emptyList()
        // A query equal to the last picked name is not looked up, so the text a pick wrote into
        // the field does not reopen the list.
        if (query.isBlank() || query == picked) return@LaunchedEffect
        delay(300)
        list = try {
            load(query).take(5)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            emptyList()
        }
    }
    // On a tap the pick is remembered first, then the list closes, then onPick runs.
    list.forEach { item ->
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Panel)
                .clickable { picked = item.name; list = emptyList(); onPick(item) }
                .heightIn(min = 44.dp).padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(item.name, color = Ink, modifier = Modifier.weight(1f))
            if (item.hint.isNotBlank()) Text(item.hint, color = Dim, fontSize = 12.sp)
        }
    }
}

@Composable
private fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    // A selected chip is filled with Accent and uses AccentInk for its text.
    Text(
        text,
        Modifier.clip(RoundedCornerShape(99.dp)).background(if (selected) Accent else Panel)
            .border(1.dp, if (selected) Accent else Line, RoundedCornerShape(99.dp))
            .clickable(onClick = onClick).heightIn(min = 36.dp).padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) AccentInk else Ink, fontSize = 13.sp, fontWeight = FontWeight.Medium,
    )
}

/**
 * The part editor: title (with suggestions), make, model (with suggestions), price, category,
 * up to four photos from the camera or the gallery, the place, and under "Подробнее" the OEM
 * number, year, condition and comment. Publishing is the bottom bar's job, not this screen's.
 */
@Composable
fun PartEditorScreen(
    draft: PartDraft,
    onChange: (PartDraft) -> Unit,
    onRequestLocation: () -> Unit,
    onFillLocation: () -> Unit,
    onTakePhoto: () -> Unit,
    onPickPhotos: () -> Unit,
    suggestTitles: suspend (String) -> List<SuggestItem>,
    suggestModels: suspend (String, String) -> List<SuggestItem>,
) {
    // The text the model suggestions search for; typing in the model field, picks and make changes
    // set it, and it is kept apart from draft.model.
    val modelQuery = remember { mutableStateOf("") }
    // Camera-opening flag, set through TourDismissAction and cleared when the photo count changes
    // in either direction.
    val busy = remember { mutableStateOf(false) }
    // The "Подробнее" section state from kind 20, closed at first.
    val more = remember { yardState<Boolean>(20) }
    // A new photo means the camera is done.
    LaunchedEffect(draft.photoPaths.size) { busy.value = false }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenHeader("Новая деталь", "черновик сохраняется сам")
        Column(Modifier.tabletColumn().screenBody(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every field builds a new draft and hands it to onChange; draft itself is never
            // changed.
            Field("Название", draft.title, "например, Фара передняя левая") { YardDraftHandler(onChange, draft, 0).invoke(it) }
            // The title field's text is the query; a picked title goes into draft.title, equal to
            // the picked value Suggestions keeps, so no new lookup follows.
            Suggestions(draft.title, suggestTitles) { YardDraftHandler(onChange, draft, 3).invoke(it) }
            // Make edits go through YardDraftSubmitHandler kind 0, which also clears the model and
            // modelQuery.
            Field("Марка", draft.make, "например, Toyota") { YardDraftSubmitHandler(onChange, draft, modelQuery, 0).invoke(it) }
            Field("Модель", draft.model, "например, Camry") {
                // Typing updates the query and the draft's model together.
                modelQuery.value = it
                onChange(draft.copy(model = it))
            }
            // Each lookup passes the make along with the query.
            Suggestions(modelQuery.value, { q -> suggestModels(draft.make, q) }) {
                YardDraftSubmitHandler(onChange, draft, modelQuery, 1).invoke(it)
            }
            Field("Цена, ₽", draft.price, "например, 12500") { YardDraftHandler(onChange, draft, 2).invoke(it) }
            Text("Категория", color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                partCategories.forEach { (code, label) ->
                    Chip(label, draft.category == code) { onChange(draft.copy(category = code)) }
                }
            }

            // Four photos is the limit that the buttons below respect.
            Text("Фото: ${draft.photoPaths.size} из 4", color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            if (draft.photoPaths.isNotEmpty()) Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                draft.photoPaths.forEach { path ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Paths are local files, hence the "file:" prefix.
                        PartPhoto("file:$path", Modifier.size(84.dp).clip(RoundedCornerShape(10.dp)), size = 36.dp)
                        // List minus removes only the first entry equal to path.
                        Text(
                            "Убрать",
                            Modifier.clickable { onChange(draft.copy(photoPaths = draft.photoPaths - path)) }.padding(6.dp),
                            color = Accent, fontSize = 12.sp,
                        )
                    }
                }
            }
            // At four photos both buttons disappear; removing one brings them back.
            if (draft.photoPaths.size < 4) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Passes true, the camera callback and busy to TourDismissAction.
                    OrangeButton("Камера", Modifier.weight(1f)) { TourDismissAction(true, onTakePhoto, busy).invoke() }
                    PlainButton("Галерея", onPickPhotos, Modifier.weight(1f))
                }
                if (busy.value) Text("Камера открывается…", color = Muted, fontSize = 12.sp)
            }

            Text("Место", color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PlainButton("Разрешить геолокацию", onRequestLocation, Modifier.weight(1f))
                PlainButton("Указать город", onFillLocation, Modifier.weight(1f))
            }

            Text(
                if (more.value) "Скрыть подробности" else "Подробнее: OEM, год, состояние, комментарий",
                Modifier.clickable { more.value = !more.value }.heightIn(min = 44.dp).padding(vertical = 10.dp),
                color = Accent, fontWeight = FontWeight.SemiBold,
            )
            if (more.value) {
                Field("OEM-номер", draft.oem, "например, 81170-33A50") { YardDraftHandler(onChange, draft, 1).invoke(it) }
                // Year keeps digits, at most four: "20 19г" becomes "2019".
                Field("Год", draft.year, "например, 2019") { onChange(draft.copy(year = it.filter { c -> c.isDigit() }.take(4))) }
                Field("Состояние", draft.condition, "Оригинал, б/у") { YardDraftHandler(onChange, draft, 4).invoke(it) }
                Field("Комментарий", draft.comment, "дефекты, комплектность") { YardDraftHandler(onChange, draft, 5).invoke(it) }
            }
        }
    }
}

/**
 * The yard's profile: name, id, e-mail check (send and confirm the code), contacts, city with
 * geolocation, plans, rules, theme, buyer mode and logout (confirmed first).
 */
@Composable
fun YardProfileScreen(
    onBuyerMode: () -> Unit,
    onLogout: () -> Unit,
    name: String,
    id: String,
    verified: Boolean,
    address: String,
    phone: String,
    onSync: () -> Unit,
    onConfirmCode: (String) -> Unit,
    onOpenLink: (String) -> Unit,
    onPlans: () -> Unit,
    onDarkTheme: () -> Unit,
    onClearToast: () -> Unit,
    city: String = "",
    onRequestLocation: () -> Unit = {},
    onDetectCity: () -> Unit = {},
    onSaveCity: () -> Unit = {},
) {
    // Each state comes from its own factory kind, and remember keeps it only for this visit, so a
    // reopened profile starts with no code sent and zero sends.
    val editCity = remember { flagState(3) }
    val code = remember { yardState<String>(2) }
    val codeSent = remember { yardState<Boolean>(3) }
    val confirmLogout = remember { yardState<Boolean>(4) }
    val codeError = remember { yardState<String>(5) }
    val sends = remember { yardState<Int>(6) }
    val detecting = remember { yardState<Boolean>(7) }
    val checkedCode = remember { yardState<String>(8) }
    // A toast left from another screen is not repeated here.
    LaunchedEffect(Unit) { onClearToast() }
    // Runs on entering the screen and on every change of city, so the detecting note ends once a
    // different city value arrives.
    LaunchedEffect(city) { detecting.value = false }
    // A non-blank name or id is enough to count as logged in.
    val loggedIn = name.isNotBlank() || id.isNotBlank()

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            ScreenHeader("Профиль разборки", name)
            Column(Modifier.tabletColumn().screenBody(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SectionPanel {
                    Text(name.ifBlank { "Разборка" }, color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    if (id.isNotBlank()) Text("ID разборки: $id", color = Muted, fontSize = 13.sp)
                    if (!loggedIn) Text("Вы не вошли. Вход — на вкладке «Склад».", color = Muted)
                    Text(
                        if (verified) "Почта подтверждена" else "Почта не подтверждена",
                        color = if (verified) Ok else Reserved, fontWeight = FontWeight.SemiBold,
                    )
                    SpecLine("Адрес", address)
                    SpecLine("Телефон", phone)
                }

                // The e-mail block shows while the mail is unconfirmed, and also whenever no one
                // is logged in.
                if (!verified || !loggedIn) SectionPanel {
                    Text("Подтверждение почты", color = Ink, fontWeight = FontWeight.SemiBold)
                    // After the first tap the label offers to send again.
                    OrangeButton(if (sends.value == 0) "Отправить код" else "Отправить код ещё раз") {
                        // sends counts taps in this visit; codeSent turns the "Код отправлен" line
                        // on; onSync runs last.
                        sends.value += 1
                        codeSent.value = true
                        onSync()
                    }
                    if (codeSent.value) Text("Код отправлен на почту разборки.", color = Muted, fontSize = 13.sp)
                    // Spaces are trimmed as the code is typed, and any error clears.
                    Field("Код из письма", code.value, "например, 123456") { code.value = it.trim(); codeError.value = "" }
                    if (codeError.value.isNotEmpty()) Text(codeError.value, color = SoldColor, fontSize = 13.sp)
                    if (checkedCode.value.isNotEmpty()) Text("Код ${checkedCode.value} отправлен на проверку.", color = Muted, fontSize = 13.sp)
                    PlainButton("Подтвердить", {
                        if (code.value.isBlank()) {
                            codeError.value = "Введите код из письма"
                        } else {
                            // Recorded before onConfirmCode, so the "отправлен на проверку" line
                            // names the code that was sent.
                            checkedCode.value = code.value
                            onConfirmCode(code.value)
                        }
                    })
                }

                SectionPanel {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Город: ${city.ifBlank { "не указан" }}", color = Ink, modifier = Modifier.weight(1f))
                        Text(
                            if (editCity.value) "Скрыть" else "Изменить",
                            Modifier.clickable { editCity.value = !editCity.value }.padding(8.dp),
                            color = Accent, fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // Location, detection and save appear only while the city block is open.
                    if (editCity.value) {
                        PlainButton("Разрешить геолокацию", onRequestLocation)
                        PlainButton("Определить город", {
                            // Set before onDetectCity so "Определяем город…" shows at once.
                            detecting.value = true
                            onDetectCity()
                        })
                        if (detecting.value) Text("Определяем город…", color = Muted, fontSize = 13.sp)
                        PlainButton("Сохранить город", onSaveCity)
                    }
                }

                PlainButton("Тарифы", onPlans)
                // The rules link is passed as the relative path "/yard-rules".
                PlainButton("Правила для разборок", { onOpenLink("/yard-rules") })
                PlainButton("Тёмная тема", onDarkTheme)
                PlainButton("Я — покупатель", onBuyerMode)
                // Logging out is offered only when logged in, and the tap only opens the
                // confirmation.
                if (loggedIn) PlainButton("Выйти", { confirmLogout.value = true })
            }
        }

        // Drawn after the column inside the same Box, so the overlay covers the whole screen.
        if (confirmLogout.value) Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))
                .clickable(remember { MutableInteractionSource() }, null) { YardScreenNoArgAction(9).invoke() },
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier.padding(24.dp).width(320.dp).clip(RoundedCornerShape(16.dp)).background(PageColor).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Выйти из кабинета разборки?", color = Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                OrangeButton("Да, выйти") {
                    // The overlay is closed before onLogout runs.
                    confirmLogout.value = false
                    onLogout()
                }
                PlainButton("Отмена", { confirmLogout.value = false })
            }
        }
    }
}

/**
 * Empty and "APPROVED" give no text; "PENDING" and "REJECTED" get their own texts; anything else
 * is shown raw.
 */
private fun reviewLabel(status: String): String = when (status) {
    "", "APPROVED" -> ""
    "PENDING" -> "Разборка на проверке"
    "REJECTED" -> "Проверка не пройдена"
    else -> status
}

/**
 * The yard's stock: review status and message, loading and offline notices, the launch
 * checklist, a filter, the part rows, and "Добавить деталь", "Заявки", "Тарифы".
 */
@Composable
fun InventoryScreen(
    items: List<InventoryItemDto>,
    onAdd: () -> Unit,
    name: String,
    verified: Boolean,
    address: String,
    phone: String,
    message: String,
    status: String,
    loading: Boolean,
    hasYardId: Boolean,
    offline: Boolean,
    onRequests: () -> Unit,
    onPlans: () -> Unit,
) {
    // Kinds 17 to 19: empty filter, checklist open, all parts shown.
    val filter = remember { yardState<String>(17) }
    val expanded = remember { yardState<Boolean>(18) }
    val onlyActive = remember { yardState<Boolean>(19) }
    // Rebuilt from the parameters on every composition; the address and phone steps use their own
    // value as the note once filled.
    val steps = listOf(
        LaunchStep("Почта", verified, note = if (verified) null else "Код подтверждения — в профиле"),
        LaunchStep("Адрес склада", address.isNotBlank(), note = address.ifBlank { null }),
        LaunchStep("Телефон", phone.isNotBlank(), note = phone.ifBlank { null }),
        LaunchStep("Номер разборки", hasYardId),
        LaunchStep("Первая деталь", items.isNotEmpty(), action = "Добавить", onClick = onAdd),
    )
    // Example: mail confirmed, address set, phone blank, yard id present, no parts gives "3 из 5".
    val done = steps.count { it.ok }
    val q = filter.value.trim()
    // A part passes when it is not hidden as sold or removed, and the trimmed filter is empty or
    // is found, ignoring case, in the title, OEM, make name or model name.
    val shown = items.filter { p ->
        (!onlyActive.value || (p.partStatus != PartStatus.SOLD && p.partStatus != PartStatus.REMOVED)) &&
            (q.isEmpty() || p.title.contains(q, true) || p.oem.contains(q, true) ||
                p.makeName.contains(q, true) || p.modelName.contains(q, true))
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenHeader("Склад разборки", name)
        Column(Modifier.tabletColumn().screenBody(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val review = reviewLabel(status)
            // The panel shows when either the review text or the message is present.
            if (review.isNotEmpty() || message.isNotBlank()) SectionPanel {
                if (review.isNotEmpty()) Text(review, color = Reserved, fontWeight = FontWeight.SemiBold)
                if (message.isNotBlank()) Text(message, color = Ink)
            }
            if (loading) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                CircularProgressIndicator(Modifier.size(20.dp), color = Accent, strokeWidth = 2.dp)
                Text("Загружаем склад…", color = Muted)
            }
            if (offline) Text("Нет сети. Показан склад, загруженный раньше.", color = SoldColor)

            // Tapping the header opens or closes the checklist.
            Text(
                "Запуск разборки: $done из ${steps.size}",
                Modifier.clickable { expanded.value = !expanded.value }.heightIn(min = 40.dp).padding(vertical = 8.dp),
                color = Ink, fontWeight = FontWeight.SemiBold,
            )
            if (expanded.value) {
                // Pending steps come first as full rows, with 0 as LaunchStepSlot's second
                // argument.
                steps.filter { !it.ok }.forEach { LaunchStepSlot(0, 0, it).invoke(currentComposer, 0) }
                // The chip row appears only when at least one step is done.
                if (done > 0) Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    steps.filter { it.ok }.forEach { LaunchStepSlot(0, 1, it).invoke(currentComposer, 0) }
                }
            }

            OrangeButton("Добавить деталь", onClick = onAdd)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PlainButton("Заявки", onRequests, Modifier.weight(1f))
                PlainButton("Тарифы", onPlans, Modifier.weight(1f))
            }

            // Filter and toggle appear only when there is stock; the count reads, for example,
            // "Деталей: 2 из 7".
            if (items.isNotEmpty()) {
                Field("Поиск по складу", filter.value, "название, OEM, марка") { filter.value = it }
                Text(
                    if (onlyActive.value) "Показать проданные и снятые" else "Скрыть проданные и снятые",
                    Modifier.clickable { onlyActive.value = !onlyActive.value }.heightIn(min = 40.dp).padding(vertical = 8.dp),
                    color = Accent, fontSize = 13.sp,
                )
                Text("Деталей: ${shown.size} из ${items.size}", color = Muted, fontSize = 12.sp)
            }
            // The list receives only the filtered parts, so its length matches the count above.
            YardListSlot(0, 1, shown, { _: PartDto -> }).invoke(currentComposer, 0)
        }
    }
}

/**
 * The yard login panel's "Войти" (YardActionLambda kind 2): nothing while a login runs or the yard
 * is already in, or while login or password is empty; otherwise [onLogin] (the LoginHandler) gets
 * the trimmed login, the password and "yard".
 */
fun submitYardLogin(
    onLogin: (Any?, Any?, Any?) -> Unit,
    loggedIn: MutableState<Any?>,
    login: MutableState<Any?>,
    password: MutableState<Any?>,
    busy: MutableState<Any?>,
): Any? {
    // == true counts null and any non-Boolean as false, so only a real true stops the login here.
    if (busy.value == true || loggedIn.value == true) return null
    // A value that is not a String reads as empty; the login is trimmed.
    val name = (login.value as? String).orEmpty().trim()
    val secret = (password.value as? String).orEmpty()
    // Only an empty value stops here; a password made of spaces is passed on.
    if (name.isEmpty() || secret.isEmpty()) return null
    // Returns whatever onLogin returns; null means no login was attempted.
    return onLogin(name, secret, "yard")
}

package app.actions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ru.welvirix.app.DonorApp
import ru.welvirix.app.MainActivity
import ru.welvirix.app.data.PartDto
import ru.welvirix.app.data.YardDto
import ru.welvirix.app.ui.Accent
import ru.welvirix.app.ui.BuyerScreenAction
import ru.welvirix.app.ui.BuyerStringsAction
import ru.welvirix.app.ui.Ink
import ru.welvirix.app.ui.Muted
import ru.welvirix.app.ui.OrangeButton
import ru.welvirix.app.ui.PageColor
import ru.welvirix.app.ui.Panel
import ru.welvirix.app.ui.PartGrid
import ru.welvirix.app.ui.PresenceLine
import ru.welvirix.app.ui.ScreenArgsHandler
import ru.welvirix.app.ui.SuggestField
import ru.welvirix.app.ui.SuggestionScreen
import ru.welvirix.app.ui.ScreenStateAction as FilterAction

@Suppress("UNCHECKED_CAST")
internal fun MutableState<*>.any() = this as MutableState<Any?>

/**
 * Panels "directory" (with the nearby yards), "help" and "suggest", and the public yard page while
 * yardSlug is set. The guided tour is the shell's (TourOverlay).
 */
@Composable
fun BuyerDirectoryOverlays(s: AppStates, app: DonorApp, activity: MainActivity, scope: CoroutineScope) {
    // A yard picked in the feed, on the search screen or in a top-yards strip opens its page.
    LaunchedEffect(s.selectedItem.value) {
        val slug = s.selectedItem.value?.slug?.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
        SlugNavigator(
            app, s.yardPageError.any(), s.yardSlug.any(), s.yardPageName.any(), s.yardPageInfo.any(), s.yardPageTotal.any(),
            s.yardPageError.any(), s.yardPagePages.any(), s.yardPageParts.any(), s.yardPageMakes.any(), scope,
        )(slug)
        s.selectedItem.value = null
    }
    // Nearby yards (SearchScreen "Рядом"/"Обновить", FeedScreen "Обновить рядом") show in the directory.
    LaunchedEffect(s.nearbyYards.value) { if (s.nearbyYards.value.isNotEmpty()) s.panel.value = "directory" }
    LaunchedEffect(s.panel.value) { if (s.panel.value != "directory") s.nearbyYards.value = emptyList() }
    // The suggestion task switches to help on success; its message goes to the toast.
    LaunchedEffect(s.suggestionMessage.value) { if (s.suggestionMessage.value.isNotBlank()) s.toastMessage.value = s.suggestionMessage.value }
    LaunchedEffect(s.yardActionMessage.value) {
        s.yardActionMessage.value?.let { s.toastMessage.value = it; s.yardActionMessage.value = null }
    }

    // A part opened on the yard page parks the page; closing the detail brings it back with its
    // filters. Any other opener starts the page afresh, as openYardPage loads it.
    val parked = remember { mutableStateOf<String?>(null) }
    val restoring = remember { mutableStateOf(false) }
    LaunchedEffect(s.yardSlug.value) {
        if (s.yardSlug.value == null) return@LaunchedEffect
        if (!restoring.value) {
            listOf(s.yardPageQuery, s.yardPageMake, s.yardPageModel, s.yardPageStatus).forEach { it.value = "" }
            s.yardPageSort.value = "new"
            s.yardPagePage.value = 1
        }
        restoring.value = false
        parked.value = null
    }
    LaunchedEffect(s.detailPart.value) {
        if (s.detailPart.value != null || parked.value == null) return@LaunchedEffect
        restoring.value = true
        s.yardSlug.value = parked.value
    }
    val openPart: (PartDto) -> Unit = { part ->
        parked.value = s.yardSlug.value
        SetValueCallback(s.detailPart.any(), 0)(part)
        s.yardSlug.value = null
    }

    // The panels give way to a part's detail (the catalog's layer, below them).
    if (s.detailPart.value == null) when (s.panel.value) {
        "directory" -> Layer { DirectoryPanel(s, app, scope) }
        "help" -> Layer {
            ScreenArgsHandler({ ResetFormAction(s.selectedItem, s.panel, 0).invoke() }, { s.panel.value = "suggest" }, 0, 0, 0)
                .invoke(currentComposer, 0)
        }
        "suggest" -> Layer {
            SuggestionScreen(
                app, scope, activity, s.suggestionPath, s.suggestionCategory, s.suggestionText, s.suggestionContact,
                s.suggestionFlag, s.suggestionAnonymous, s.suggestionMessage, s.panel, s.photoSlot, s.fbType, s.fbSubject,
                s.fbMessage, s.fbContact, s.supportSent,
            )
        }
    }
    if (s.yardSlug.value != null) Layer { YardPage(s, app, scope, openPart) }
}

@Composable
private fun Layer(content: @Composable () -> Unit) = Surface(Modifier.fillMaxSize(), color = PageColor, content = content)

@Composable
private fun Title(text: String) = Text(text, color = Ink, fontWeight = FontWeight.SemiBold)

@Composable
private fun Header(title: String, onClose: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = Ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        TextButton(onClose) { Text("Закрыть") }
    }
}

@Composable
private fun Chips(content: @Composable RowScope.() -> Unit) =
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), content = content)

@Composable
private fun Chip(selected: Boolean, text: String, onClick: () -> Unit) = FilterChip(selected, onClick, { Text(text) })

/** Yards by name or address, region and rating; a row opens the yard's page. */
@Composable
private fun DirectoryPanel(s: AppStates, app: DonorApp, scope: CoroutineScope) {
    val rate = RatingSubmitLambda(app, s.directoryRegion.any(), s.directoryRating.any(), s.directoryQuery.any(), s.directoryYards.any(), scope)
    // Kind 0 opens directory rows, kind 1 the yards found near the device.
    fun opener(kind: Int): (YardDto) -> Unit = {
        SlugSearchHandler(
            scope, s.yardSlug.any(), s.yardPageName.any(), s.yardPageInfo.any(), s.yardPageTotal.any(), s.yardPageError.any(),
            s.yardPagePages.any(), s.yardPageParts.any(), app, s.yardPageMakes.any(), kind,
        )(it.slug)
    }
    val open = opener(0)
    LaunchedEffect(Unit) { if (s.cities.value.isEmpty()) runCatching { s.cities.value = app.donorApi.cities() } }
    val region = s.directoryRegion.value
    val rating = s.directoryRating.value
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Header("Разборки") { ResetFormAction(s.selectedItem, s.panel, 0).invoke() }
        OutlinedTextField(s.directoryQuery.value, { s.directoryQuery.value = it }, Modifier.fillMaxWidth(), label = { Text("Название или адрес") })
        OrangeButton("Найти разборки") {
            LaunchAction(scope, app, s.directoryQuery, s.directoryRegion, s.directoryRating, s.directoryYards, s.panel, 0).invoke()
        }
        Chips {
            (listOf("" to "Вся Россия") + s.cities.value.map { it.slug to it.name }).forEach { (slug, name) ->
                Chip(region == slug, name) { rate(slug, rating) }
            }
        }
        Row(Modifier.clickable { rate(region, !rating) }, verticalAlignment = Alignment.CenterVertically) {
            Switch(rating, { rate(region, it) })
            Text("По рейтингу", Modifier.padding(start = 8.dp), color = Ink)
        }
        if (s.nearbyYards.value.isNotEmpty()) {
            Title("Рядом с вами")
            s.nearbyYards.value.forEach { YardRow(it, opener(1)) }
            Title("Все разборки")
        }
        if (s.directoryYards.value.isEmpty()) Text("Разборки не найдены", color = Muted)
        s.directoryYards.value.forEach { YardRow(it, open) }
    }
}

@Composable
private fun YardRow(yard: YardDto, open: (YardDto) -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(Panel, RoundedCornerShape(12.dp)).clickable { BuyerScreenAction(open, 2, yard).invoke() }
            .padding(12.dp),
    ) {
        Title(yard.name)
        Text(listOf(yard.city, yard.address).filter { it.isNotBlank() }.joinToString(" · "), color = Muted, fontSize = 12.sp)
        Text(yard.label, color = Accent, fontSize = 12.sp)
    }
}

/** The yard's id: from its parts, else from a yard list that holds its slug. */
private fun pageYardId(s: AppStates): Int? = s.yardPageParts.value.firstOrNull()?.yard?.id?.takeIf { it > 0 }
    ?: (s.directoryYards.value + s.nearbyYards.value + s.feedYards.value).firstOrNull { it.slug == s.yardSlug.value }?.id

/** The public page: header, favourite and complaint, filters, stock per make and model, parts, pages. */
@Composable
private fun YardPage(s: AppStates, app: DonorApp, scope: CoroutineScope, openPart: (PartDto) -> Unit) {
    val search: (String, String, String, String, String, Int) -> Unit = { q, make, model, status, sort, page ->
        s.yardPageQuery.value = q
        s.yardPageMake.value = make
        s.yardPageModel.value = model
        s.yardPageStatus.value = status
        s.yardPageSort.value = sort
        s.yardPagePage.value = page
        SearchWithStatusHandler(
            app, s.yardSlug, s.yardPageName, s.yardPageInfo, s.yardPageTotal, s.yardPageError, s.yardPagePages,
            s.yardPageParts, s.yardPageMakes, scope,
        )(q, make, model, status, sort, page)
    }
    val q = s.yardPageQuery.value
    val make = s.yardPageMake.value
    val model = s.yardPageModel.value
    val status = s.yardPageStatus.value
    val sort = s.yardPageSort.value
    val page = s.yardPagePage.value
    val filter = { kind: Int -> BuyerStringsAction(search, q, make, model, status, kind).invoke() }
    val makeText = remember(s.yardSlug.value) { mutableStateOf("") }
    val complaint = remember(s.yardSlug.value) { mutableStateOf<String?>(null) }
    val yardId = pageYardId(s)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Header(s.yardPageName.value.ifBlank { "Разборка" }) { ResetFormAction(s.yardSlug, s.photoSlot, 4).invoke() }
        if (s.yardPageInfo.value.isNotBlank()) Text(s.yardPageInfo.value, color = Muted, fontSize = 13.sp)
        s.yardPageParts.value.firstOrNull()?.yard?.let { PresenceLine(it.presenceOnline, it.presenceText) }
        s.yardPageError.value?.let { Text(it, color = Accent) }
        if (yardId != null) Row {
            val saved = yardId in s.favoriteYardIds.value
            TextButton({
                val added = app.tokenStore.toggleFavoriteYard(yardId, s.yardPageName.value)
                s.favoriteYardIds.value = app.tokenStore.favoriteYardIds()
                YardActionHandler(scope, app, s.yardActionMessage)(yardId, if (added) "favorite" else "unfavorite")
            }) { Text(if (saved) "♥ Разборка в избранном" else "♡ Сохранить разборку") }
            TextButton({ complaint.value = if (complaint.value == null) "" else null }) { Text("Пожаловаться") }
        }
        complaint.value?.let { text ->
            OutlinedTextField(text, { complaint.value = it }, Modifier.fillMaxWidth(), label = { Text("Причина жалобы") })
            OrangeButton("Отправить жалобу") {
                if (yardId != null && text.trim().length >= 4) {
                    YardActionHandler(scope, app, s.yardActionMessage)(yardId, text.trim())
                    complaint.value = null
                }
            }
        }
        OutlinedTextField(q, { s.yardPageQuery.value = it }, Modifier.fillMaxWidth(), label = { Text("Поиск в разборке") }, singleLine = true)
        OrangeButton("Применить") { FilterAction(search, make, model, status, sort, s.yardPageQuery).invoke() }
        SuggestField(makeText.value, { makeText.value = it }, { makeSuggestions(app, it) }, {
            makeText.value = it.name
            SuggestionSelectHandler(search, q, status, sort)(it)
        }, label = "Марка")
        Chips {
            Chip(make.isEmpty(), "Все марки") { filter(4) }
            s.yardPageMakes.value.forEach { m ->
                Chip(m.slug == make, BuyerScreenAction(m, 1, make).invoke() as String) { search(q, m.slug, "", status, sort, 1) }
            }
        }
        s.yardPageMakes.value.firstOrNull { it.slug == make }?.models?.takeIf { it.isNotEmpty() }?.let { models ->
            Chips {
                models.forEach { m ->
                    Chip(m.slug == model, "${m.name} · ${m.count}") { search(q, make, if (m.slug == model) "" else m.slug, status, sort, 1) }
                }
            }
        }
        Chips {
            Chip(status.isEmpty(), "Все") { filter(0) }
            Chip(status == "stock", "Только в наличии") { filter(3) }
            Chip(status == "reserved", "Только бронь") { filter(5) }
            Chip(sort != "price", "Сначала новые") { filter(2) }
            Chip(sort == "price", "Сначала дешёвые") { filter(1) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Найдено: ${s.yardPageTotal.value} · Страница $page из ${s.yardPagePages.value}", Modifier.weight(1f), Muted, 13.sp)
            if (page > 1) TextButton({ search(q, make, model, status, sort, page - 1) }) { Text("Назад") }
            if (page < s.yardPagePages.value) TextButton({ search(q, make, model, status, sort, page + 1) }) { Text("Дальше") }
        }
        PartGrid(
            s.yardPageParts.value, openPart, saved = s.favoritePartIds.value,
            onFavorite = SecondaryFavoritePartToggleHandler(app, s.favoritePartIds, s.buyerMessage, scope),
        )
    }
}

/*
 * Builds the help screen, which reads help.json from the app assets once, shows its questions
 * filtered by a section tab and a search text, opens one answer at a time and offers a suggestion
 * link and an operator email. The load effect fills data or sets failed, and the derived filtered
 * list and every visible block are recomputed from those states on each recomposition. The search
 * text, tab and open answer live in rememberSaveable states, so they survive recreation, while
 * data and failed are plain remember states that start over and are filled again by the effect.
 * The top-level helpers change the same MutableState objects that the screen passes to them.
 */
package ru.welvirix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

@Composable
fun HelpScreen(
    onBack: () -> Unit,
    onSuggest: () -> Unit = {},
) {
    val ctx = LocalContext.current
    // Null until the effect finishes, so the screen can tell "still loading" apart from "loaded
    // but nothing matches".
    val data = remember { mutableStateOf<HelpFile?>(null) }
    val failed = remember { mutableStateOf(false) }
    val q = rememberSaveable { mutableStateOf("") }
    val section = rememberSaveable { mutableStateOf("all") }
    // Id of the expanded item, "" when none is open.
    val openId = rememberSaveable { mutableStateOf("") }

    // The Unit key makes the load run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // A missing, unreadable or malformed help.json sets failed, which shows the error text
        // instead of an empty list.
        runCatching {
            // use closes the reader even when reading throws, and that exception then lands in
            // onFailure.
            ctx.assets.open("help.json").bufferedReader().use { it.readText() }
        }.mapCatching { text ->
            helpJson.decodeFromString(HelpFile.serializer(), text)
        }.onSuccess {
            data.value = it
        }.onFailure {
            failed.value = true
        }
    }

    // Worked example: with the tab at "buyer" and items in sections buyer, yard and common, the
    // buyer and common items stay; a query of "  Oil " is trimmed to "Oil" and then matches "oil
    // change" in a question or answer, ignoring case.
    val filtered: List<HelpItem> = run {
        val all = data.value?.items ?: emptyList()
        val sec = section.value
        // Common items are kept in every tab, and the "all" tab keeps every item whatever its
        // section.
        val bySection = if (sec == "all") all else 
            all.filter { it.section == sec || it.section == "common" }
        val query = q.value.trim()
        if (query.isEmpty()) bySection 
        else bySection.filter {
            it.question.contains(query, true) || it.answer.contains(query, true)
        }
    }

    Column(modifier = Modifier.fillMaxSize().pageBackdrop()) {
        DonorTopBar(
            "Помощь",
            "вопросы и ответы",
            "‹",
            onBack,
        )
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).tabletColumn().screenBody(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Ищите по словам. Общие вопросы видны и покупателю, и разборке.",
                color = Muted,
                fontSize = 13.sp,
            )
            Text(
                "Данные об автомобилях: VehiclesDB (CC BY 4.0)",
                modifier = Modifier
                    .clickable {
                        // Opens the attribution page in whatever app handles a web view intent.
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vehiclesdb.com")))
                    }
                    .heightIn(min = 48.dp)
                    .padding(vertical = 8.dp),
                color = Accent,
                fontSize = 13.sp,
            )

            BasicTextField(
                value = q.value,
                onValueChange = { q.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .background(Panel, RoundedCornerShape(12.dp))
                    .padding(12.dp),
                textStyle = TextStyle(color = Ink),
                decorationBox = { inner ->
                    if (q.value.isEmpty()) {
                        Text("Поиск по вопросам", color = Dim)
                    }
                    inner()
                },
            )
            // Each pair holds the key stored in section and compared with item.section, and the
            // label shown on the tab.
            val tabs = listOf("all" to "Все", "buyer" to "Покупателям", "yard" to "Разборкам")
            tabs.forEach { (value, label) ->
                val selected = section.value == value
                // The selected tab is drawn with Accent and AccentInk, and a click hands its key
                // and the section state to StringActionWrapper.
                Text(
                    text = label,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (selected) Accent else Panel, RoundedCornerShape(12.dp))
                        .clickable { StringActionWrapper(value, section, 1).invoke() }
                        .heightIn(min = 48.dp)
                        .padding(horizontal = 12.dp, vertical = 14.dp),
                    color = if (selected) AccentInk else Ink,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            if (failed.value) {
                Text(
                    "Не удалось открыть вопросы. Попробуйте позже или напишите в поддержку.",
                    color = Accent,
                )
            }

            // This message appears only after a successful load, so it never shows while loading
            // or alongside the error text.
            if (!failed.value && data.value != null && filtered.isEmpty()) {
                Text("Такого вопроса нет. Напишите на почту ниже.", color = Muted)
            }

            filtered.forEach { item ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Panel, RoundedCornerShape(12.dp))
                        .clickable {
                            // The item and the shared openId state go to BuyerScreenAction, and
                            // openId alone decides below whether the answer is shown.
                            BuyerScreenAction(item, 4, openId).invoke()
                        }
                        .padding(16.dp),
                ) {
                    Text(item.question, color = Ink, fontWeight = FontWeight.SemiBold)
                    // The match is by id, so items that share an id open and close together.
                    if (openId.value == item.id) {
                        Text(item.answer, modifier = Modifier.padding(top = 8.dp), color = Muted)
                    }
                }
            }

            Text(
                "Предложения по улучшению",
                modifier = Modifier
                    .clickable(onClick = onSuggest)
                    .heightIn(min = 48.dp)
                    .padding(vertical = 12.dp),
                color = Accent,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "Тема, текст и по желанию один скриншот. Госту почта необязательна.",
                color = Dim,
                fontSize = 12.sp,
            )

            // The contact block is hidden while loading, after a failed load and when the file
            // gives no email or a blank one.
            val email = data.value?.email.orEmpty()
            if (email.isNotBlank()) {
                Text(
                    "Связь с оператором",
                    modifier = Modifier.padding(top = 8.dp),
                    color = Ink,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = email,
                    modifier = Modifier
                        .clickable {
                            // The click hands the context and the address to BuyerScreenAction
                            // with kind 5.
                            BuyerScreenAction(ctx, 5, email).invoke()
                        }
                        .heightIn(min = 48.dp)
                        .padding(vertical = 12.dp),
                    color = Accent,
                    fontWeight = FontWeight.SemiBold,
                )
                Text("Поддержка отвечает по почте.", color = Dim, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Sets ignoreUnknownKeys so that extra fields in help.json do not make decoding fail and turn the
 * screen into its error state; Unit is returned as Any.
 */
fun configureJson(cfg: JsonBuilder): Any {
    cfg.ignoreUnknownKeys = true
    return Unit
}

/**
 * Built once at file level and reused for every decode.
 */
private val helpJson = Json {
    configureJson(this)
}

/** Opens or closes one answer: only one is open at a time (BuyerScreenAction kind 4). */
fun toggleHelpItem(item: HelpItem, openId: MutableState<String>): Any {
    // Trace: with openId "", a click on "a" gives "a", a second click on "a" gives "" again, and a
    // click on "b" while "a" is open gives "b".
    openId.value = if (openId.value == item.id) "" else item.id
    return Unit
}

/** Writes to the operator (BuyerScreenAction kind 5). */
fun sendEmail(ctx: Context, email: String): Any {
    // The mailto scheme with ACTION_SENDTO limits the chooser to apps that handle email addresses.
    ctx.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))
    return Unit
}

/** Selects a help tab (StringActionWrapper kind 1). */
fun selectSection(value: String, section: MutableState<String>): Any {
    // A value that is not one of the tab keys still works in filtering, keeping only items of that
    // section plus the common ones.
    section.value = value
    return Unit
}

/** Java form of [HelpScreen] (ScreenArgsHandler kind 0). */
@Composable
fun renderHelpScreen(onBack: () -> Unit, onSuggest: () -> Unit, changed: Int, defaults: Int): Any {
    // A composable that returns a value has no group of its own; the body gets one.
    RenderHelpScreenBody(onBack, onSuggest)
    // The result is always Unit, typed as Any.
    return Unit
}

@Composable
private fun RenderHelpScreenBody(onBack: () -> Unit, onSuggest: () -> Unit) {
    // Both callbacks are passed on explicitly, so the default empty onSuggest of HelpScreen is not
    // used on this path.
    HelpScreen(onBack, onSuggest)
}

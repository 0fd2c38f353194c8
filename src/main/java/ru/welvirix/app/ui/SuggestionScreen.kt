/*
 * Draws the suggestion panel with two tabs and sends what is typed in them. Nearly every field is
 * a MutableState owned by the caller, so drafts outlive this composable; the chosen tab, the busy
 * flag and the support result note are remembered here and reset when the panel leaves
 * composition. Both send buttons go through ScreenStateAction with kind 2, handing it a
 * four-argument sender, the topic, text and contact states, the shared busy flag and a note state.
 * The top-level functions below the screen only check input and write states; they draw nothing.
 */
package ru.welvirix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.actions.PhotoSaveLambda
import app.actions.SubmitSuggestionTask
import app.actions.SupportSubmitter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvirix.app.DonorApp
import ru.welvirix.app.MainActivity

/**
 * Pairs of code and label: the code is what category holds and what is sent, the label is what the
 * chip shows.
 */
private val suggestionCategories = listOf("idea" to "Идея", "bug" to "Ошибка", "catalog" to "Каталог", "other" to "Другое")
/**
 * Same code-and-label shape for the support tab; the code goes into fbType.
 */
private val supportTopics = listOf("question" to "Вопрос", "order" to "Заказ", "account" to "Аккаунт")

/**
 * Panel "suggest": a suggestion (category, text, contact, screenshot, two switches) sent by
 * SubmitSuggestionTask, and a "Поддержка" tab sent by SupportSubmitter. On success the suggestion
 * task itself switches [panel] to "help".
 */
@Composable
fun SuggestionScreen(
    app: DonorApp,
    scope: CoroutineScope,
    activity: MainActivity,
    path: MutableState<String?>,
    category: MutableState<String>,
    text: MutableState<String>,
    contact: MutableState<String>,
    flag: MutableState<Boolean>,
    anonymous: MutableState<Boolean>,
    message: MutableState<String>,
    panel: MutableState<String>,
    photoSlot: MutableState<*>,
    fbType: MutableState<String>,
    fbSubject: MutableState<String>,
    fbMessage: MutableState<String>,
    fbContact: MutableState<String>,
    supportSent: MutableState<Boolean>,
) {
    // Starts on the idea tab each time the panel enters composition.
    val tab = remember { mutableStateOf("idea") }
    // One flag for both tabs, so while either send runs both buttons read "Отправляем…".
    val busy = remember { mutableStateOf(false) }
    // Note under the support form; the idea tab writes its note into the caller's message instead.
    val supportResult = remember { mutableStateOf("") }
    // Adapts SubmitSuggestionTask to the sender shape: done gets true only when the task reports a
    // null error.
    val sendSuggestion: (String, String, String, (Boolean) -> Unit) -> Unit = { cat, body, who, done ->
        scope.launch {
            // Launched in the caller's scope rather than one tied to this composable.
            SubmitSuggestionTask(app, cat, body, who, path, flag, anonymous, message, panel) { error -> done(error == null) }.run()
        }
    }

    // pageBackdrop draws the page colour and faint grid behind the whole panel.
    Column(Modifier.fillMaxSize().pageBackdrop()) {
        // The back arrow empties panel, leaving the "suggest" panel.
        DonorTopBar("Предложение", "идеи и поддержка", "‹", { panel.value = "" })
        Column(
            Modifier.verticalScroll(rememberScrollState()).tabletColumn().screenBody(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Switching tabs only changes tab; nothing typed on either tab is cleared.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(tab.value == "idea", { tab.value = "idea" }, { Text("Идея или ошибка") })
                FilterChip(tab.value == "support", { tab.value = "support" }, { Text("Поддержка") })
            }
            if (tab.value == "idea") {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each chip selects its code through StringActionWrapper with kind 2.
                    suggestionCategories.forEach { (code, label) ->
                        FilterChip(category.value == code, { StringActionWrapper(code, category, 2).invoke() }, { Text(label) })
                    }
                }
                // Edits go through SuggestItemHandler with kind 4 rather than straight into text.
                OutlinedTextField(
                    text.value, { SuggestItemHandler(text, message, 4).invoke(it) },
                    Modifier.fillMaxWidth().heightIn(min = 120.dp),
                    label = { Text("Что улучшить") },
                )
                // Disabled while anonymous is on; whatever was typed stays in contact and is still
                // handed to ScreenStateAction.
                OutlinedTextField(
                    contact.value, { contact.value = it }, Modifier.fillMaxWidth(),
                    label = { Text("Контакт для ответа") }, singleLine = true, enabled = !anonymous.value,
                )
                // A null path means no screenshot yet; otherwise the row below lets it be dropped.
                if (path.value == null) OutlinedButton({
                    // The casts only fit the handler's parameter types; the type argument is
                    // erased, so no check happens at runtime.
                    @Suppress("UNCHECKED_CAST")
                    activity.onGalleryJpeg = PhotoSaveLambda(activity, path as MutableState<Any?>, photoSlot as MutableState<Any?>)
                    // Only images are offered; the handler set just above is in place before the
                    // picker opens.
                    activity.gallery.launch("image/*")
                }) { Text("Прикрепить скриншот") }
                else Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) pushes the remove button to the row's end.
                    Text("Скриншот прикреплён", color = Muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    // Clearing path drops the reference kept here; photoSlot is not touched.
                    TextButton({ path.value = null }) { Text("Убрать скриншот") }
                }
                // A tap anywhere on the row flips the flag (see CheckLine).
                CheckLine("Жду ответа", flag.value) { flag.value = !flag.value }
                CheckLine("Анонимно", anonymous.value) { anonymous.value = !anonymous.value }
                // Shows whatever note the last send or text edit left in message.
                if (message.value.isNotEmpty()) Text(message.value, color = Accent, fontSize = 13.sp)
                // The label follows busy, which the support button shares.
                OrangeButton(if (busy.value) "Отправляем…" else "Отправить предложение") {
                    // Sends with the idea tab's category, text and contact; the note goes to
                    // message.
                    ScreenStateAction(sendSuggestion, category, text, contact, busy, message, 2).invoke()
                }
            } else {
                // supportSent belongs to the caller, so this line stays after leaving and
                // reopening the panel.
                if (supportSent.value) Text("Обращение отправлено, ответим на указанный контакт.", color = Ok, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    supportTopics.forEach { (code, label) ->
                        FilterChip(fbType.value == code, { StringActionWrapper(code, fbType, 2).invoke() }, { Text(label) })
                    }
                }
                OutlinedTextField(fbSubject.value, { fbSubject.value = it }, Modifier.fillMaxWidth(), label = { Text("Тема") }, singleLine = true)
                OutlinedTextField(
                    fbMessage.value, { fbMessage.value = it }, Modifier.fillMaxWidth().heightIn(min = 120.dp),
                    label = { Text("Сообщение") },
                )
                OutlinedTextField(fbContact.value, { fbContact.value = it }, Modifier.fillMaxWidth(), label = { Text("Телефон или почта") }, singleLine = true)
                // Note from the last support send, kept only while this panel is in composition.
                if (supportResult.value.isNotEmpty()) Text(supportResult.value, color = Accent, fontSize = 13.sp)
                OrangeButton(if (busy.value) "Отправляем…" else "Отправить в поддержку") {
                    // A new SupportSubmitter is built on each tap from the current states.
                    val submitter = SupportSubmitter(scope, app, fbType, fbSubject, fbMessage, fbContact, supportSent)
                    // The support tab's text check runs on fbMessage, and its note goes to
                    // supportResult.
                    ScreenStateAction(submitter, fbType, fbMessage, fbContact, busy, supportResult, 2).invoke()
                }
            }
        }
    }
}

/**
 * A checkbox row where a tap on the label works the same as a tap on the box.
 */
@Composable
private fun CheckLine(label: String, checked: Boolean, onToggle: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onToggle), verticalAlignment = Alignment.CenterVertically) {
        // The box ignores the value it is given and calls the same toggle, so the caller alone
        // decides the new state.
        Checkbox(checked, { onToggle() })
        Text(label, color = Ink, fontSize = 14.sp)
    }
}

/**
 * "Отправить" of both tabs (ui.ScreenStateAction kind 2): checks the text, then hands topic, text
 * and contact to [handler]; its answer clears the text or leaves a failure note in [result].
 */
fun submitSuggestion(
    handler: (String, String, String, (Boolean) -> Unit) -> Unit,
    topic: MutableState<*>,
    text: MutableState<String>,
    contact: MutableState<*>,
    busy: MutableState<Boolean>,
    result: MutableState<String>,
): Any {
    // Surrounding spaces don't count: "  ок  " becomes "ок", two characters, and is refused below.
    val body = text.value.trim()
    // A send already running ignores the tap without touching the note.
    if (busy.value) return Unit
    // Fewer than four characters after trimming is refused before anything is sent.
    if (body.length < 4) {
        result.value = "Напишите хотя бы пару слов"
        return Unit
    }
    // Set before the handler runs, so a second tap during the send returns at the busy check.
    busy.value = true
    // Cleared first so that the callback's empty test sees only a note written during this send.
    result.value = ""
    // A null topic or contact becomes an empty string; other values are sent through toString().
    handler(topic.value?.toString().orEmpty(), body, contact.value?.toString().orEmpty()) { ok ->
        busy.value = false
        // The text is kept on failure so it can be sent again.
        if (ok) text.value = ""
        if (!ok) result.value = "Не удалось отправить, попробуйте ещё раз"
        else if (result.value.isEmpty()) result.value = "Отправлено"
    }
    // Returns Unit as Any whether or not anything was sent.
    return Unit
}

/** Category chip (StringActionWrapper kind 2). */
fun updateDraft(text: String, state: MutableState<String>): Any {
    // Replaces the state with the given code; the same code twice leaves it unchanged.
    state.value = text
    return Unit
}

/** Text of the suggestion (SuggestItemHandler kind 4): a new edit hides the last result note. */
fun updateSuggestionText(state: MutableState<String>, message: MutableState<String>, text: String): Any {
    state.value = text
    // Any new edit hides the note, so a stale "Отправлено" or failure text does not sit under
    // fresh text.
    message.value = ""
    return Unit
}

package ru.welvirix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.actions.EmitTransformedTask
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.transform

/**
 * A text field with suggestions underneath. What the user types goes to [onValueChange] and, after
 * a 300 ms pause, to [suggest]; a tapped suggestion goes to [onPick] and closes the list.
 */
@OptIn(FlowPreview::class)
@Composable
fun SuggestField(
    value: String,
    onValueChange: (String) -> Unit,
    suggest: suspend (String) -> List<SuggestItem>,
    onPick: (SuggestItem) -> Unit,
    label: String = "",
    modifier: Modifier = Modifier,
) {
    // The text last typed here; the suggestion pipeline watches it.
    val query = remember { mutableStateOf("") }
    val items = remember { mutableStateOf(emptyList<SuggestItem>()) }
    // Whether the field has focus; suggestions are fetched only while it has.
    val focused = remember { mutableStateOf(false) }
    val currentSuggest = rememberUpdatedState(suggest)

    LaunchedEffect(Unit) {
        snapshotFlow { query.value }
            .debounce(300)
            .transform<String, Any?> { q ->
                EmitTransformedTask { text ->
                    val s = (text as String).trim()
                    // A failed lookup shows no suggestions rather than an error.
                    if (s.isEmpty() || !focused.value) emptyList()
                    else runCatching { currentSuggest.value(s) }.getOrDefault(emptyList())
                }.run(this, q)
            }
            .collect { list -> @Suppress("UNCHECKED_CAST") run { items.value = list as List<SuggestItem> } }
    }

    Column(modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = value,
            onValueChange = { SuggestItemHandler(onValueChange, query).invoke(it) },
            modifier = Modifier.fillMaxWidth().onFocusChanged { SuggestFieldToggle(focused, true).invoke(it) },
            label = if (label.isEmpty()) null else { { Text(label) } },
            singleLine = true,
        )
        if (items.value.isNotEmpty()) Column(
            Modifier.fillMaxWidth().padding(top = 2.dp).background(Panel, RoundedCornerShape(10.dp)),
        ) {
            items.value.take(8).forEach { item ->
                Text(
                    if (item.hint.isBlank()) item.name else "${item.name} · ${item.hint}",
                    color = Ink,
                    fontSize = 15.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 40.dp)
                        .clickable {
                            items.value = emptyList()
                            onPick(item)
                        }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                )
            }
        }
    }
}

/** The field's focus listener (SuggestFieldToggle): while [enabled], the state follows the focus. */
fun onSuggestFieldFocusChanged(enabled: Boolean, state: MutableState<Boolean>, focus: FocusState): Any {
    if (enabled) state.value = focus.isFocused
    return Unit
}

/** The field's onValueChange (SuggestItemHandler kind 5): feeds the suggestion query, then the owner. */
fun onSuggestFieldTextChanged(onValueChange: (String) -> Unit, text: String, query: MutableState<String>): Any {
    query.value = text
    onValueChange(text)
    return Unit
}

package ru.welvirix.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * @param value текущий ввод (пусто = показать подсказку).
 * @param placeholder подсказка, выводится приглушённым цветом.
 * @param secret поле с кнопкой показа/скрытия справа.
 * @param shown показано ли сейчас секретное поле.
 */
class BuyerFieldContent(
    private val value: String,
    private val placeholder: String,
    private val secret: Boolean,
    private val shown: MutableState<Boolean>,
) {
    @Composable
    fun invoke(inner: @Composable () -> Unit) {
        // Children stack in order: the placeholder underneath, then the input, then the toggle
        // button on top at the right edge.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
            if (value.isEmpty() && placeholder.isNotEmpty()) {
                // Uses the same end padding as the input, so a long hint never runs under the
                // toggle button.
                Text(
                    text = placeholder,
                    modifier = Modifier.padding(end = if (secret) 40.dp else 0.dp),
                    color = Dim,
                )
            }
            // Справа оставляется место под кнопку показа секретного поля
            Box(Modifier.fillMaxWidth().padding(end = if (secret) 40.dp else 0.dp)) {
                inner()
            }
            if (secret) {
                // Its 40dp size matches the end space the input reserves; change both together.
                IconButton(
                    onClick = { shown.value = !shown.value },
                    modifier = Modifier.align(Alignment.CenterEnd).size(40.dp),
                ) {
                    PasswordToggleIcon(shown)()
                }
            }
        }
    }
}

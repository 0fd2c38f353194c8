/*
 * Draws the eye icon for a password field from a shared MutableState, so the icon, its spoken
 * description and its tint follow the same flag the field uses to mask text. It only reads the
 * flag; flipping it is up to the caller.
 */
package ru.welvirix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PasswordToggleIcon(
  private val shownDelegate: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    val icon = if (shownDelegate.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility

    val description: String = if (shownDelegate.value) "Скрыть пароль" else "Показать пароль"
    val tint = if (shownDelegate.value) accent else muted
    Icon(icon, description, tint = tint)
  }
}

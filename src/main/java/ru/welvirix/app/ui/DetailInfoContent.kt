/*
 * Renders one part's detail screen as a single column: status, title, price, an optional OEM code,
 * a donor panel, an optional comment, the yard row, a complaint field, two favourite toggles and
 * the yard phone. The only state held here is the complaint text; every user action leaves through
 * the callback lambdas. The saved and yardSaved flags are read-only inputs, so the hearts change
 * only when the caller builds the instance again with new flags. Calling the instance from a
 * composable emits the UI.
 */
package ru.welvirix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.welvirix.app.data.PartDto

internal class DetailInfoContent(
  private val part: PartDto,
  private val onOpenYard: () -> Unit,
  private val onReport: (String) -> Unit,
  private val onSave: () -> Unit,
  private val onFavoriteYard: () -> Unit,
  private val onCall: () -> Unit,
  private val saved: Boolean,
  private val yardSaved: Boolean,
) {
  @Composable
  operator fun invoke() {
    Column {
      StatusChip(part.partStatus)

      Text(
        part.title,
        Modifier.padding(top = 8.dp),
        color = ink,
        fontSize = 26.sp,
        fontWeight = FontWeight.Bold,
      )

      Text(
        rub(part.price),
        color = ink,
        fontSize = 32.sp,
        fontWeight = FontWeight.Bold,
      )

      // A blank OEM, whether empty or whitespace only, drops the whole line, so no empty padded
      // gap is left under the price.
      if (part.oem.isNotBlank()) {
        Text(
          part.oem,
          Modifier.padding(top = 6.dp),
          color = muted,
        )
      }

      Column(
        modifier = Modifier
          .fillMaxWidth()
          .background(panel, RoundedCornerShape(14.dp))
          .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        Text(
          "ДОНОР",
          color = accent,
          fontSize = 12.sp,
          fontWeight = FontWeight.SemiBold,
        )

        SpecLine("Марка", part.makeName)
        SpecLine("Модель", part.modelName)
        // A missing year shows a dash instead of failing. For example, 2012 becomes "2012" and
        // null becomes "—".
        val yearStr: String = part.year?.toString() ?: "—"
        SpecLine("Год", yearStr)
        SpecLine("Город", part.cityName)
      }

      if (part.comment.isNotBlank()) {
        Text(
          part.comment,
          Modifier.padding(top = 12.dp),
          color = ink,
        )
      }

      // The whole row is clickable, including the logo and the presence line, and opening the yard
      // is left to the caller.
      Row(
        modifier = Modifier
          .padding(top = 12.dp)
          .clickable(onClick = onOpenYard),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        LetterMark(part.yard.name, part.yard.logoUrl, 40.dp)

        Column(modifier = Modifier.padding(start = 10.dp)) {
          Text(
            part.yard.name,
            color = ink,
            fontWeight = FontWeight.Medium,
          )

          PresenceLine(part.yard.presenceOnline, part.yard.presenceText)
        }
      }

      // rememberSaveable keeps the typed complaint across recomposition and configuration changes.
      // Nothing here clears it after onReport runs.
      var reportText by rememberSaveable { mutableStateOf("") }

      Field("Пожаловаться", reportText, "Что не так с объявлением") { reportText = it }

      // The send link appears only once the complaint has at least 4 characters.
      if (reportText.length >= 4) {
        // Length counts every character, including spaces. So "abc" shows no link and "abcd" does.
        // The text passed to onReport is the raw field value, untrimmed.
        Text(
          "Отправить жалобу",
          Modifier
            .clickable { onReport(reportText) }
            .heightIn(min = 48.dp),
          color = accent,
        )
      }

      // Tapping only calls onSave. The heart and label follow the saved value passed in, so they
      // stay unchanged until the caller supplies a new one.
      Row(
        modifier = Modifier
          .clickable(onClick = onSave)
          .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The icon and the label both come from the same flag, so they always agree.
        val iconVector = if (saved) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder
        // The description is null because the label next to it already carries the meaning.
        Icon(iconVector, contentDescription = null, tint = accent)

        val saveLabel: String = if (saved) "В избранном" else "В избранное"
        Text(
          saveLabel,
          Modifier.padding(start = 8.dp),
          color = accent,
          fontWeight = FontWeight.Medium,
        )
      }

      Row(
        modifier = Modifier
          .clickable(onClick = onFavoriteYard)
          .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // This works like the part toggle above but is driven by yardSaved and onFavoriteYard.
        val yardIcon = if (yardSaved) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder
        Icon(yardIcon, contentDescription = null, tint = accent)

        val yardLabel: String = if (yardSaved) "Разборка в избранном" else "Разборку в избранное"
        Text(
          yardLabel,
          Modifier.padding(start = 8.dp),
          color = accent,
        )
      }

      // The phone is shown as stored. onCall takes no argument, so the caller must find the number
      // itself.
      Text(
        part.yard.phone,
        Modifier
          .clickable(onClick = onCall)
          .heightIn(min = 48.dp),
        color = accent,
        fontWeight = FontWeight.Medium,
      )
    }
  }
}

/*
 * Renders the buyer's full-screen overlays from the shared AppStates. The string in s.panel picks
 * one panel: account, watches, purchases or alerts. The city picker, the location rationale and
 * the login sheet follow their own flags, so several can be composed at once, with the later ones
 * drawn on top. The panels read and write the same MutableState objects that AppContent and the
 * action helpers use, so closing a panel or signing out here is seen everywhere. Logout, deletion,
 * login and subscription saves run in the caller's scope and report back through states such as
 * buyerError and toastMessage, while settled lets a caller wait for another helper's launches and
 * learn whether any threw.
 */
package app.actions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.supervisorScope
import ru.welvirix.app.DonorApp
import ru.welvirix.app.MainActivity
import ru.welvirix.app.ui.Accent
import ru.welvirix.app.ui.BooleanScreenAction
import ru.welvirix.app.ui.BuyerListSlot
import ru.welvirix.app.ui.Field
import ru.welvirix.app.ui.HomeStatsScreenFunction
import ru.welvirix.app.ui.Ink
import ru.welvirix.app.ui.Muted
import ru.welvirix.app.ui.OrangeButton
import ru.welvirix.app.ui.PageColor
import ru.welvirix.app.ui.PartPhoto
import ru.welvirix.app.ui.SoldColor
import ru.welvirix.app.ui.SuggestField

// Drawn by AppContent above the scaffold, below the menu, tour, toast and splash: the buyer's panels
// (account, watches, purchases, alerts), the city picker, the location rationale and, on top, the
// buyer login sheet.
@Suppress("UNCHECKED_CAST")
@Composable
fun BuyerAccountOverlays(s: AppStates, app: DonorApp, activity: MainActivity, scope: CoroutineScope) {
    // Every Layer here uses this as its close action; the trailing Unit keeps the lambda typed ()
    // -> Unit whatever ResetFormAction's invoke returns.
    val closePanel = { ResetFormAction(s.selectedItem, s.panel, 0).invoke(); Unit }
    val panel = s.panel.value

    // Keyed on whether the account panel is open and on the login flag, so the profile is fetched
    // again when the panel opens and after a login or logout while it is open; closing the panel
    // restarts the effect, which then does nothing.
    LaunchedEffect(panel == "account", s.isBuyerLoggedIn.value) {
        if (panel == "account") syncBuyerProfile(s.buyerBusy, s.isBuyerLoggedIn, app, s.buyerName, s.buyerEmail, s.buyerAvatar)
    }
    // A deletion from the profile (deleteBuyerAccount) ends the session here.
    LaunchedEffect(s.accountDeleted.value) {
        if (s.accountDeleted.value) {
            signedOut(s)
            // Resetting the flag lets a later deletion trigger the effect again, since
            // LaunchedEffect restarts only when its key changes.
            s.accountDeleted.value = false
        }
    }

    // The logged-out prompt makes the same call as the sheet's login tab; a non-null authPanel
    // then composes BuyerSheet at the end of this function.
    if (panel == "account") Layer("Аккаунт", closePanel) {
        if (!s.isBuyerLoggedIn.value) {
            Text("Вы не вошли", color = Muted)
            OrangeButton("Войти") { ScreenStateAction(s.authPanel, 21).invoke() }
        } else AccountBody(s, app, activity, scope)
    }

    if (panel == "watches") Layer("Подписки", closePanel) {
        Field("", s.searchQuery.value, "Что искать") { s.searchQuery.value = it }
        OrangeButton("Следить за поиском") {
            BuyerGateAction(scope, s.isBuyerLoggedIn, s.pendingAction, s.authPanel, app, s.searchQuery, s.watches, s.panel).invoke()
        }
        // A watch with a blank label is listed as covering all parts, and a paused watch gets a
        // suffix.
        s.watches.value.forEach { Text("• " + it.label.ifBlank { "Все запчасти" } + if (it.paused) " (пауза)" else "", color = Ink) }
        if (s.watches.value.isEmpty()) Text("Подписок пока нет", color = Muted)
        Text("Подписка по марке и модели", color = Ink, fontWeight = FontWeight.SemiBold)
        // Typing updates watchSubject and asks makeSuggestions for matches; picking one replaces
        // the text with the suggestion's name.
        SuggestField(s.watchSubject.value, { s.watchSubject.value = it }, { makeSuggestions(app, it) }, { s.watchSubject.value = it.name }, "Марка")
        Field("", s.watchKind.value, "Модель") { s.watchKind.value = it }
        Field("", s.watchNote.value, "Заметка") { s.watchNote.value = it }
        OutlinedButton({
            scope.launch {
                // The unchecked cast passes the same watches state object where the task expects a
                // list of Any; the task's message lands in watchMessage, shown below.
                saveSubscriptionTask(
                    app, s.watchSubject.value, s.watchKind.value, s.watchNote.value, s.searchQuery,
                    s.watches as MutableState<List<Any>>, s.watchMessage,
                )
            }
        }) { Text("Сохранить подписку") }
        if (s.watchMessage.value.isNotBlank()) Text(s.watchMessage.value, color = Muted)
    }

    // Purchases draw their own list in a bare full-screen box, without Layer's title row and
    // scroll; BuyerListSlot returns a composable that is invoked directly with the current
    // composer.
    if (panel == "purchases") Box(screen()) {
        BuyerListSlot(
            s.purchases.value,
            closePanel,
            ActionDispatchLambda(app, s.purchases as MutableState<Any?>, s.buyerMessage as MutableState<Any?>, scope),
            0,
        ).invoke(currentComposer, 0)
    }

    if (panel == "alerts") Layer("Оповещения", closePanel) {
        // Reading the list marks the alerts read on the portal.
        LaunchedEffect(Unit) { s.alertCount.value = 0 }
        TextButton({ scope.launch { app.toggleNotifications(s.notificationsEnabled, s.toastMessage) } }) {
            Text(if (s.notificationsEnabled.value) "Уведомления: вкл" else "Уведомления: выкл")
        }
        if (s.alerts.value.isEmpty()) Text("Оповещений нет", color = Muted)
        s.alerts.value.forEach { Text(it, color = Ink) }
    }

    if (s.cityPickerOpen.value) Layer("Выбор города", { s.cityPickerOpen.value = false }) {
        LaunchedEffect(Unit) {
            // Cities are fetched only when the picker opens with an empty list; a failed fetch
            // leaves it empty, so the next opening tries again.
            if (s.cities.value.isEmpty()) s.cities.value = runCatching { app.donorApi.cities() }.getOrDefault(emptyList())
        }
        val onPick = CitySelectedCallback(
            s.region, s.regionName, s.cityPickerOpen, scope, s.feedItems, s.feedPage, s.feedEmpty, s.feedError,
            s.feedStock, s.feedMakes, app, s.feedFilter, s.feedSort,
        )
        // HomeStatsScreenFunction returns a composable invoked here with the current composer; its
        // query lambda keeps the typed text in cityQuery.
        HomeStatsScreenFunction(s.cityQuery.value, s.cities.value, onPick, { q: String -> s.cityQuery.value = q }, 0, 2)
            .invoke(currentComposer, 0)
    }

    if (s.showLocationRationale.value) {
        // Used by both the Cancel button and Layer's close, so either way of dismissing resets the
        // rationale and calls ScreenStateAction on pendingLocationAction.
        val cancel = {
            ResetFormAction(s.showLocationRationale, s.showFilters, 1).invoke()
            ScreenStateAction(s.pendingLocationAction, 12).invoke()
            Unit
        }
        Layer("Геолокация", cancel) {
            Text("Без доступа к местоположению город не определить. Разрешить доступ?", color = Ink)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(cancel) { Text("Отмена") }
                OrangeButton("Разрешить") {
                    // The rationale is hidden before the request; requestLocationPermission
                    // receives the pending action and rationale states themselves rather than a
                    // callback.
                    s.showLocationRationale.value = false
                    activity.requestLocationPermission(s.pendingLocationAction, s.showLocationRationale)
                }
            }
        }
    }

    // The login sheet is composed last, so it lies over every other buyer overlay; it never shows
    // in yard mode, even while showLoginSheet or authPanel is set.
    if (!s.isYardMode.value && (s.showLoginSheet.value || s.authPanel.value != null)) BuyerSheet(s, app, activity, scope)
}

/** The signed-in account: photo upload and deletion, logout, deletion with a password. */
@Composable
private fun AccountBody(s: AppStates, app: DonorApp, activity: MainActivity, scope: CoroutineScope) {
    // The context is read here in composition because the click lambda below cannot read a
    // composition local.
    val context = LocalContext.current
    val avatar = s.buyerAvatar.value
    // With no avatar URL a text line replaces the photo, and the delete button below is hidden.
    if (avatar != null) PartPhoto(avatar, Modifier.size(96.dp).clip(CircleShape).semantics { contentDescription = "Фото профиля" }, 40.dp)
    else Text("Фото не выбрано", color = Muted)
    Text(s.buyerName.value.ifBlank { "Покупатель" }, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    // Blank values are dropped, so a buyer with only a phone sees just the number, and one with
    // neither sees an empty line.
    Text(listOf(s.buyerEmail.value, s.buyerPhone.value).filter { it.isNotBlank() }.joinToString(" · "), color = Muted)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton({
            PickImageAction(activity, s.photoKind, context, scope, app, s.uploading, s.uploadError, s.uploadProgress, 1).invoke()
        }) { Text("Сменить фото") }
        if (avatar != null) TextButton({ scope.launch { avatarDeleteAction(app, s.buyerAvatar, s.profileStatus) } }) { Text("Удалить фото") }
    }
    if (s.uploading.value) Text("Загрузка фото…", color = Muted)
    s.uploadError.value?.let {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(it, color = SoldColor)
            TextButton({ ScreenStateAction(s.uploadError, 10).invoke() }) { Text("Скрыть") }
        }
    }
    OutlinedButton({
        scope.launch {
            // buyerLogoutAndReset clears the profile; a failed logout keeps the session and says so.
            if (settled { LaunchAction(it, app, s.buyerBusy, s.buyerError, s.buyerName, s.buyerPhone, s.buyerAvatar, 1).invoke() }) {
                signedOut(s)
                // Emptying panel closes the account layer only after the logout succeeded; on
                // failure the panel stays open with the error beneath.
                s.panel.value = ""
            } else s.buyerError.value = "Не удалось выйти"
        }
    }) { Text("Выйти") }
    Text("Удаление аккаунта", color = Ink, fontWeight = FontWeight.SemiBold)
    Field("", s.accountPassword.value, "Пароль для удаления", secret = true) { s.accountPassword.value = it }
    TextButton({
        scope.launch {
            // Cleared first so a message from an earlier attempt does not linger if this one
            // succeeds.
            s.buyerError.value = ""
            // The outcome is judged by the login flag, not by settled's result: the deletion
            // counts as done only if isBuyerLoggedIn became false.
            settled { BuyerScreenActions(it, app, s.isBuyerLoggedIn, s.accountDeleted, s.route, 0).invoke(s.accountPassword.value) }
            if (s.isBuyerLoggedIn.value) s.buyerError.value = "Не удалось удалить аккаунт"
            else {
                signedOut(s)
                // The password is wiped only on success, so a failed attempt can be retried
                // without retyping it.
                s.accountPassword.value = ""
                s.panel.value = ""
                s.toastMessage.value = "Аккаунт удалён"
            }
        }
    }) { Text("Удалить аккаунт", color = SoldColor) }
    if (s.buyerError.value.isNotBlank()) Text(s.buyerError.value, color = SoldColor)
}

/** Login or registration by e-mail/phone and password; ProfileLoader then runs the pending action once. */
@Suppress("UNCHECKED_CAST")
@Composable
private fun BuyerSheet(s: AppStates, app: DonorApp, activity: MainActivity, scope: CoroutineScope) {
    // The sheet can be open through showLoginSheet alone with authPanel null, which means login
    // mode; only "register" switches to registration.
    val mode = s.authPanel.value ?: "login"
    val register = mode == "register"
    // Both switches live as long as the sheet stays composed: shown goes to the password field,
    // and keep decides whether the login text survives a successful sign-in.
    val shown = remember { BooleanScreenAction(0, false).invoke() as MutableState<Boolean> }
    val keep = remember { BooleanScreenAction(1, true).invoke() as MutableState<Boolean> }
    // Closing also empties pendingAction and the error, so the next opening starts without a
    // queued action or an old message.
    val close = {
        ScreenStateAction(s.authPanel, 1).invoke()
        s.showLoginSheet.value = false
        s.pendingAction.value = ""
        s.buyerError.value = ""
    }
    Layer(if (register) "Регистрация" else "Вход покупателя", close) {
        Row {
            TextButton({ ScreenStateAction(s.authPanel, 21).invoke() }) { Text("Вход", color = if (register) Muted else Accent) }
            TextButton({ ScreenStateAction(s.authPanel, 22).invoke() }) { Text("Новый аккаунт", color = if (register) Accent else Muted) }
        }
        Field("", s.authLogin.value, "E-mail или телефон") { s.authLogin.value = it }
        Field("", s.authPassword.value, "Пароль", secret = true, shown = shown) { s.authPassword.value = it }
        if (register) Field("", s.authName.value, "Имя") { s.authName.value = it }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(keep.value, { keep.value = it })
            Text("Запомнить", Modifier.padding(start = 8.dp), color = Ink)
        }
        if (s.buyerError.value.isNotBlank()) Text(s.buyerError.value, color = SoldColor)
        OrangeButton(if (s.buyerBusy.value) "Подождите…" else if (register) "Зарегистрироваться" else "Войти") {
            // Taps while a request is busy are ignored, and the button label says to wait.
            if (s.buyerBusy.value) return@OrangeButton
            scope.launch {
                s.buyerBusy.value = true
                s.buyerError.value = ""
                // Set explicitly because the sheet may be open with authPanel null, and the check
                // after ProfileLoader reads null as success.
                s.authPanel.value = mode
                ProfileLoader(
                    scope, app, s.authLogin.value, s.authPassword.value, s.authName.value, s.authPanel, s.isBuyerLoggedIn,
                    s.buyerEmail, s.buyerName, s.buyerPhone, s.buyerAvatar, s.pendingAction, s.detailPart, s.requestFormOpen,
                    activity, s.watches, s.searchQuery, s.panel, s.route,
                )()
                s.buyerBusy.value = false
                // ProfileLoader closes the mode only after a successful login.
                if (s.authPanel.value == null) {
                    s.showLoginSheet.value = false
                    s.authPassword.value = ""
                    s.authName.value = ""
                    // With "Запомнить" off, the login text is cleared too after a success.
                    if (!keep.value) s.authLogin.value = ""
                } else s.buyerError.value = if (register) "Не удалось зарегистрироваться" else "Неверный логин или пароль"
            }
        }
    }
}

/** The buyer is signed out: the flag and the profile fields are cleared. */
private fun signedOut(s: AppStates) {
    s.isBuyerLoggedIn.value = false
    s.buyerName.value = ""
    s.buyerEmail.value = ""
    s.buyerPhone.value = ""
    s.buyerAvatar.value = null
}

/** Runs the launches [start] makes in the given scope and waits for them; false if one failed. */
private suspend fun settled(start: (CoroutineScope) -> Unit): Boolean {
    var ok = true
    // supervisorScope returns only after every child launched on the passed scope ends; the added
    // handler catches their failures so they neither cancel siblings nor propagate, and only
    // records them. With two launches where one throws, both run to the end and the result is
    // false.
    supervisorScope { start(this + CoroutineExceptionHandler { _, _ -> ok = false }) }
    return ok
}

/** A full-screen layer that takes every tap, so nothing under it reacts. */
@Composable
internal fun screen() = Modifier.fillMaxSize().background(PageColor).clickable(remember { MutableInteractionSource() }, null) {}

/**
 * Gives every titled overlay the same look: a full-screen scrolling column whose header row sets
 * the title, taking the free width, beside a Close button that calls onClose, with the content
 * following at 8 dp spacing.
 */
@Composable
internal fun Layer(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Scroll comes after screen(), so the background and tap catcher fill the screen, and the
    // padding is inside the scroll, so it moves with the content.
    Column(screen().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = Ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            TextButton(onClose) { Text("Закрыть", color = Accent) }
        }
        content()
    }
}

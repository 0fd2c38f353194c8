/*
 * Draws the yard-mode overlays that sit over the main screen and runs the loads behind them. Keyed
 * effects load the profile, stock and requests from the login flag and the current route, while a
 * polling effect watches the stored draft after a publish. Conditional layers show the publish
 * bar, e-mail login or registration, login help, the hours editor, plans and the camera. All of
 * them read and write the shared AppStates. launchThen lets the login and registration buttons
 * react only after every coroutine their handlers started has ended.
 */
package app.actions

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.dispatch.AnalysisUseCase
import app.dispatch.DispatchRunnable
import app.dispatch.ImagePicker
import app.dispatch.ServiceCallbacks
import kotlinx.coroutines.*
import kotlinx.serialization.json.Json
import preview.CameraPreviewView
import provider.CameraProvider
import ru.welvirix.app.DonorApp
import ru.welvirix.app.MainActivity
import ru.welvirix.app.data.PartDraft
import ru.welvirix.app.data.PartDto
import ru.welvirix.app.data.RequestEventDto
import ru.welvirix.app.ui.*

/** Runs [start] in a child scope of [scope], then [done] once all it launched there ends. */
private fun launchThen(scope: CoroutineScope, start: (CoroutineScope) -> Unit, done: () -> Unit) {
    // The job is a child of the scope's job, so cancelling the outer scope also cancels everything
    // started through it.
    val job = Job(scope.coroutineContext[Job])
    start(CoroutineScope(scope.coroutineContext + job))
    // complete() lets the job finish as soon as its children do. Without it, the join below would
    // never return and done would never run.
    job.complete()
    // done runs in a separate coroutine on the outer scope, after start has returned and the child
    // work has ended.
    scope.launch { job.join(); done() }
}

// Drawn by AppContent above the scaffold, below the menu, tour, toast and splash: the yard's loads, the
// editor's publish bar, e-mail login, registration, login help, hours editor, plans and the camera.
@Suppress("UNCHECKED_CAST")
@Composable
fun YardOverlays(s: AppStates, app: DonorApp, activity: MainActivity, scope: CoroutineScope) {
    val yard = s.isYardMode.value
    val loggedIn = s.isYardLoggedIn.value
    // The route strings "inv", "req" and "add" choose which loads and bars are active.
    val onInv = yard && s.route.value == "inv"
    // The profile (review status, checklist) on login and on each visit to the stock, then the stock.
    LaunchedEffect(loggedIn, onInv) {
        // Logging out clears the name, id and stock and skips every network call.
        if (!loggedIn) {
            s.yardName.value = ""
            s.yardId.value = ""
            s.inventory.value = emptyList()
            return@LaunchedEffect
        }
        refreshYardProfile(s, app)
        // This effect runs again whenever loggedIn or onInv changes, so each return to the stock
        // re-reads the profile first.
        val me = withContext(Dispatchers.IO) { loadProfileRequest(app) }
        // No profile, no portal: the stock loaded before stays, marked offline.
        s.isInventoryOffline.value = me == null
        if (me == null) return@LaunchedEffect
        s.yardVerified.value = me.emailVerified
        s.yardId.value = me.id.toString()
        s.yardPhone.value = me.phone
        // A blank city from the server never overwrites a city that is already known.
        if (me.city.isNotBlank()) s.yardCity.value = me.city
        // Off the stock route, only the profile fields are refreshed.
        if (!onInv) return@LaunchedEffect
        s.inventoryLoading.value = true
        // The loader's result is cast unchecked to a list of parts.
        s.inventory.value = withContext(Dispatchers.IO) { YardPartsLoader(app)(this) } as List<PartDto>
        s.inventoryLoading.value = false
    }
    val onReq = yard && s.route.value == "req"
    LaunchedEffect(onReq, loggedIn) {
        // This effect is keyed on both values, so entering the requests route again reloads the
        // list.
        if (onReq && loggedIn) s.yardRequests.value = withContext(Dispatchers.IO) { YardRequestsLoader(app)(this) } as List<RequestEventDto>
    }
    // PublishDraftWorker clears the stored draft once sent; the editor follows and the message shows.
    val sent = remember { mutableStateOf<String?>(null) }
    // Setting a new message restarts this effect. Clearing it to null ends the loop, and the
    // restarted effect then does nothing.
    LaunchedEffect(sent.value) {
        while (sent.value != null) {
            delay(500)
            // The draft store is checked every 500 ms. Once load() returns null, the draft is
            // reset to empty and the pending message is shown as a toast.
            if (withContext(Dispatchers.IO) { app.draftStore.load() } == null) {
                s.partDraft.value = PartDraft()
                s.toastMessage.value = sent.value
                sent.value = null
            }
        }
    }

    if (yard && loggedIn && s.route.value == "add") PublishBar(s, app, LocalContext.current, sent)

    if (yard && s.authPanel.value != null) {
        // Any panel value other than "register" opens the e-mail login.
        val register = s.authPanel.value == "register"
        val close = {
            ScreenStateAction(s.authPanel, 1).invoke()
            s.yardRegistered.value = false
        }
        Layer(if (register) "Регистрация разборки" else "Вход по e-mail", close) {
            if (register) RegisterForm(s, app, scope, close) else EmailLogin(s, app, activity, scope, close)
        }
    }

    if (s.showLoginHelp.value) {
        val close = { ScreenStateAction(s.showLoginHelp, 2).invoke(); Unit }
        Layer("Помощь со входом", close) {
            val context = LocalContext.current
            // The help file is read once while the layer stays shown. A missing file or bad JSON
            // gives "", and the e-mail button is then hidden.
            val email = remember {
                runCatching {
                    val text = context.assets.open("help.json").bufferedReader().use { it.readText() }
                    Json { ignoreUnknownKeys = true }.decodeFromString(HelpFile.serializer(), text).email
                }.getOrDefault("")
            }
            Text("Войдите логином (или телефоном) и паролем разборки. Забыли пароль — напишите в поддержку.", color = Ink)
            if (email.isNotBlank()) TextButton({ sendEmail(context, email) }) { Text(email, color = Accent) }
            OrangeButton("Регистрация") {
                // Help is closed first so that only the registration panel remains.
                close()
                ScreenStateAction(s.authPanel, 22).invoke()
            }
        }
    }

    if (s.hoursEditorOpen.value) {
        // Closing the editor simply drops the flag, which removes it from composition.
        ScreenArgsHandler({ s.hoursEditorOpen.value = false }, ActionHandler(scope, app, s.hoursEditorOpen, 0), 0, 0, 1).invoke(currentComposer, 0)
    }

    if (s.showPlans.value) Layer("Тарифы", { s.showPlans.value = false }) {
        Text("Тарифы для разборок и их условия — на сайте портала. Оплата в приложении не проводится.", color = Ink)
        OrangeButton("Подробнее") { OpenLinkAction(activity, 1)("/plans") }
    }

    // cameraOpen lives in MainActivity's companion, so the layer follows the state shared through
    // that class.
    if (MainActivity.cameraOpen.value) CameraLayer(s, app, activity, scope)
}

/** PublishDraftAction 0/1 under the top bar. Like kind 1, "Опубликовать" queues only a draft with title, make, model and price. */
@Composable
private fun PublishBar(s: AppStates, app: DonorApp, context: Context, sent: MutableState<String?>) {
    val d = s.partDraft.value
    // Each of the four fields must contain a non-blank character. For example, a price of "  "
    // makes the draft not ready.
    val ready = listOf(d.title, d.make, d.model, d.price).none { it.isBlank() }
    Row(
        Modifier.fillMaxWidth().padding(top = 66.dp).background(Panel).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton({
            // An incomplete draft only gets a toast and nothing is queued.
            if (!ready) {
                s.toastMessage.value = "Нужны название, марка, модель и цена"
            } else {
                PublishDraftAction(app, context, s.partDraft, 0)()
                // Setting sent starts the polling effect in YardOverlays, which shows this text
                // once the stored draft is cleared.
                sent.value = "Деталь опубликована"
            }
        }) { Text("Опубликовать", color = Accent, fontWeight = FontWeight.Bold) }
        TextButton({
            PublishDraftAction(app, context, s.partDraft, 1)()
            // Kind 1 is called even for an incomplete draft. Only a ready draft waits for the
            // store to clear; otherwise the toast appears at once.
            if (ready) sent.value = "Черновик сохранён на портале" else s.toastMessage.value = "Черновик сохранён"
        }) { Text("Сохранить черновик", color = Ink) }
        // "Отправляем…" stays visible until the polling effect clears sent.
        if (sent.value != null) Text("Отправляем…", color = Muted, fontSize = 12.sp)
    }
}

/** Login and password → YardActionLambda 2 → submitYardLogin → LoginHandler → yardEmailLogin. */
@Suppress("UNCHECKED_CAST")
@Composable
private fun EmailLogin(s: AppStates, app: DonorApp, activity: MainActivity, scope: CoroutineScope, close: () -> Unit) {
    Field("Логин или e-mail", s.loginField.value, "например, center") { s.loginField.value = it }
    Field("Пароль", s.passwordField.value, secret = true) { s.passwordField.value = it }
    if (s.authStage.value == "error") Text("Неверный логин или пароль", color = SoldColor)
    OrangeButton(if (s.authBusy.value) "Входим…" else "Войти") {
        // Taps while a login is running are ignored.
        if (s.authBusy.value) return@OrangeButton
        // Clearing the stage hides the error text from a previous failed attempt.
        s.authStage.value = ""
        launchThen(scope, {
            // The handler receives the child scope, so the coroutines it launches count toward
            // launchThen's wait.
            val handler = LoginHandler(
                it, app, s.isYardLoggedIn, s.userEmail, s.authStage, s.yardName, s.sessionToken, s.buyerName, s.yardEmail,
                s.yardLogoUrl, s.yardEmailVerified, activity, s.yardItemTitles, s.yardReview, s.yardReviewNote, s.yardReviews,
            )
            YardActionLambda(handler as (Any?, Any?, Any?) -> Unit, s.isYardLoggedIn.any(), s.loginField.any(), s.passwordField.any(), s.authBusy.any())()
            // This runs after the synchronous lambda call, and the done block below turns it back
            // off.
            s.authBusy.value = true
        }) {
            s.authBusy.value = false
            if (s.isYardLoggedIn.value) {
                close()
                // Switching to "inv" changes onInv, which triggers the profile and stock load in
                // YardOverlays.
                s.route.value = "inv"
            }
        }
    }
}

/**
 * Monday comes first, and each index lines up with the days list in RegisterForm.
 */
private val weekDays = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")

/** The registration form (RegistrationSubmitter → RegistrationFlow), then the card with "Войти". */
@Suppress("UNCHECKED_CAST")
@Composable
private fun RegisterForm(s: AppStates, app: DonorApp, scope: CoroutineScope, close: () -> Unit) {
    // After a successful registration, this card replaces the form and logs in with the current
    // login and password fields.
    if (s.yardRegistered.value) {
        Text("Разборка зарегистрирована и ждёт проверки. Код подтверждения отправлен на почту.", color = Ink)
        OrangeButton("Войти") {
            LoginSubmitLambda(
                app, s.isYardLoggedIn.any(), s.yardName.any(), s.yardEmail.any(), s.yardLogoUrl.any(), s.yardEmailVerified.any(),
                s.yardReview.any(), s.yardReviewNote.any(), s.yardReviews.any(), scope,
            )(s.loginField.value, s.passwordField.value)
            // The panel closes right after the call, without waiting for the login result.
            close()
        }
        return
    }
    // The range 10..16 yields seven states. Index i pairs with labels[i]: 0 e-mail, 1 login, 2
    // password, 3 name, 4 city, 5 address and 6 phone.
    val f = remember { (10..16).map { YardScreenNoArgAction(it).invoke() as MutableState<String> } }
    val shown = remember { BooleanScreenAction(4, false).invoke() as MutableState<Boolean> }
    // Indices 0 to 5 start on, so Monday to Saturday are selected and Sunday is not.
    val days = remember { mutableStateOf(List(7) { it < 6 }) }
    val error = remember { mutableStateOf("") }
    val labels = listOf("E-mail", "Логин (телефон)", "Пароль", "Название разборки", "Город", "Адрес склада", "Телефон для покупателей")
    f.forEachIndexed { i, st ->
        when (i) {
            2 -> Field(labels[i], st.value, secret = true, shown = shown) { st.value = it }
            // The yard name (index 3) and the phone (index 6) pass through ScreenMapper before
            // they are stored.
            3 -> Field(labels[i], st.value) { st.value = ScreenMapper(9).invoke(it) as String }
            6 -> Field(labels[i], st.value) { st.value = ScreenMapper(10).invoke(it) as String }
            else -> Field(labels[i], st.value) { st.value = it }
        }
    }
    Text("Рабочие дни", color = Muted, fontSize = 12.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        weekDays.forEachIndexed { i, day ->
            val on = days.value[i]
            Text(
                day,
                Modifier.background(if (on) Accent else Panel).clickable { days.value = days.value.toMutableList().also { it[i] = !on } }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                color = if (on) Color.White else Muted,
            )
        }
    }
    if (error.value.isNotEmpty()) Text(error.value, color = SoldColor)
    OrangeButton(if (s.submitting.value) "Отправляем…" else "Зарегистрироваться") {
        if (s.submitting.value) return@OrangeButton
        // The flag is set right away, so a second tap during submission does nothing.
        s.submitting.value = true
        error.value = ""
        // Every value is trimmed except the password. It is read raw from f[2] below, so its
        // surrounding spaces are kept.
        val v = f.map { it.value.trim() }
        // RegistrationFlow changes nothing on failure: its end tells.
        launchThen(scope, {
            RegistrationSubmitter(
                app, s.isYardLoggedIn, s.yardRegistered, s.loginField, s.passwordField, s.yardEmailVerified as MutableState<Boolean>,
                s.yardReview as MutableState<String>, s.yardReviewNote as MutableState<String>, s.submitting, s.route, it,
            ).invoke(v[0], v[1], f[2].value, v[3], v[4], v[5], v[6], days.value)
        }) {
            // Only the failure path resets submitting and shows the error here. On success, the
            // registered card takes over.
            if (!s.yardRegistered.value) {
                s.submitting.value = false
                error.value = "Не удалось зарегистрироваться"
            }
        }
    }
}

/** The camera: the preview bound (DispatchRunnable 5) while the layer shows; "Снять" → DraftPhotoAction 0. */
@Composable
private fun CameraLayer(s: AppStates, app: DonorApp, activity: MainActivity, scope: CoroutineScope) {
    // The picker is kept across recompositions and handed to DraftPhotoAction on each shot.
    val picker = remember { ImagePicker() }
    // The effect is keyed on Unit, so binding happens once when the layer appears. The listener
    // runs on the main thread when the provider future is ready.
    DisposableEffect(Unit) {
        val f = CameraProvider.getInstance(activity)
        f.addListener(
            DispatchRunnable(f, activity, AnalysisUseCase(ServiceCallbacks(0)), CameraPreviewView(activity)),
            ContextCompat.getMainExecutor(activity),
        )
        // Leaving the layer, for example through "Закрыть", unbinds all camera use cases.
        onDispose { (f.get() as CameraProvider).unbindAll() }
    }
    // The empty click handler with no indication absorbs taps, so nothing underneath the layer
    // reacts.
    Column(
        Modifier.fillMaxSize().background(Color.Black).clickable(remember { MutableInteractionSource() }, null) {}.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // weight(1f) lets the box take all the height left after the text and the buttons.
        Box(Modifier.weight(1f).fillMaxWidth().background(Graphite), contentAlignment = Alignment.Center) {
            Text("Камера", color = Color.White)
        }
        val count = s.partDraft.value.photoPaths.size
        Text(if (s.capturing.value) "Снимаем…" else "Фото в черновике: $count из 4", color = Color.White)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OrangeButton("Снять", Modifier.weight(1f)) {
                // While a capture is running, further taps are ignored.
                if (!s.capturing.value) {
                    s.capturing.value = true
                    DraftPhotoAction(
                        activity, picker, app, s.photoSlot, s.suggestionPath, s.partDraft, scope, s.uploading, s.uploadError,
                        s.uploadProgress, s.capturing,
                    ).invoke()
                }
            }
            // Clearing the flag removes the layer from YardOverlays, which runs onDispose.
            TextButton({ MainActivity.cameraOpen.value = false }) { Text("Закрыть", color = Color.White) }
        }
    }
}

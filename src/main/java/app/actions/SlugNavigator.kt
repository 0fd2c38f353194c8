package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.welvirix.app.DonorApp

class SlugNavigator(
    app: DonorApp,
    slugError: MutableState<Any?>,
    loginField: MutableState<Any?>,
    passwordField: MutableState<Any?>,
    photoStatus: MutableState<Any?>,
    name: MutableState<Any?>,
    address: MutableState<Any?>,
    suggestionPath: MutableState<Any?>,
    yardState: MutableState<Any?>,
    formState: MutableState<Any?>,
    yardLoading: CoroutineScope,
) : (String) -> Unit {
    val app = app
    val slugError = slugError
    val loginField = loginField
    val passwordField = passwordField
    val photoStatus = photoStatus
    val name = name
    val address = address
    val suggestionPath = suggestionPath
    val yardState = yardState
    val formState = formState
    val yardLoading = yardLoading

    override fun invoke(slug: String) {
        slugError.value = null
        // Any earlier slug error is cleared first. Then the page opens afresh with this slug and
        // empty text fields. "new" and 1 are passed to openYardPage as they are.
        openYardPage(
            yardLoading, loginField, passwordField, photoStatus, name, address, suggestionPath, yardState, app,
            formState, slug, "", "", "", "", "new", 1
        )
    }
}

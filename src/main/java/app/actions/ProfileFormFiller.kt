/*
 * Copies the current user's profile into UI state, fetching it off the main thread through
 * loadProfileRequest.
 */
package app.actions

import androidx.compose.runtime.MutableState
import ru.welvirix.app.DonorApp

suspend fun profileFormFiller(
    loadingState: MutableState<Boolean>,
    authorizedState: MutableState<Boolean>,
    app: DonorApp,
    nameState: MutableState<String>,
    emailState: MutableState<String>,
    emailVerifiedState: MutableState<Boolean?>,
    reviewState: MutableState<String?>,
    reviewNoteState: MutableState<String?>,
    addressState: MutableState<String?>,
    hoursState: MutableState<String?>,
    hasScheduleState: MutableState<Boolean?>,
    profileLoadedState: MutableState<Boolean>,
    logoUrlState: MutableState<String?>,
) {
    // Skips the fetch while loading is in progress or while the user is not authorized.
    if (loadingState.value || !authorizedState.value) return
    val me = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        loadProfileRequest(app)
    }
    // A failed fetch leaves every state untouched, including profileLoadedState.
    if (me == null) return
    // Name and email overwrite the existing values only when they are non-blank. The other fields
    // are copied as they are, nulls included.
    if (me.name.isNotBlank()) nameState.value = me.name
    if (!me.email.isNullOrBlank()) emailState.value = me.email
    emailVerifiedState.value = me.emailVerified
    reviewState.value = me.review
    reviewNoteState.value = me.reviewNote
    addressState.value = me.address
    hoursState.value = me.hours
    hasScheduleState.value = me.hasSchedule
    profileLoadedState.value = true
    logoUrlState.value = me.logoUrl
}

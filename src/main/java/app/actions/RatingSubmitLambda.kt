package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.YardDto

class RatingSubmitLambda(
    app: DonorApp,
    name: MutableState<Any?>,
    address: MutableState<Any?>,
    suggestionPath: MutableState<Any?>,
    photoStatus: MutableState<Any?>,
    uploadingPhoto: CoroutineScope,
) : (String, Boolean) -> Unit {
    val app = app
    val name = name
    val address = address
    val suggestionPath = suggestionPath
    val photoStatus = photoStatus
    val uploadingPhoto = uploadingPhoto

    override fun invoke(rating: String, email: Boolean) {
        // Both inputs are stored in state before YardListLoader is launched on uploadingPhoto, so
        // they are set when it starts.
        name.value = rating
        address.value = email
        @Suppress("UNCHECKED_CAST")
        uploadingPhoto.launch {
            YardListLoader(app, rating, email, suggestionPath as MutableState<String>, photoStatus as MutableState<List<YardDto>>).load()
        }
    }
}

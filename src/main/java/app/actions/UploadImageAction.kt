/*
 * Uploads the file as the yard logo when kind is "logo" and as the buyer avatar otherwise; returns
 * false if the upload throws.
 */
package app.actions

import java.io.File
import ru.welvirix.app.DonorApp

suspend fun uploadImage(
    kind: String,
    app: DonorApp,
    file: File
): Boolean = try {
    when (kind) {
        "logo" -> app.donorApi.uploadYardLogo(file)
        else -> app.donorApi.uploadBuyerAvatar(file)
    }
    true
} catch (_: Throwable) {
    false
}

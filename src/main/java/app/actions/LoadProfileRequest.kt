/*
 * Any exception from donorApi.me() is swallowed and reported as a null profile.
 */
package app.actions

import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.MeDto

/** Получить профиль текущего пользователя. */
    suspend fun loadProfileRequest(app: DonorApp): MeDto? {
        return runCatching { app.donorApi.me() }.getOrNull()
    }

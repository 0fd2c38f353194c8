package app.actions

import ru.welvirix.app.DonorApp

/** Обновить список подписок. */
    suspend fun reloadWatchesRequest(app: DonorApp): List<Any> {
        // Same fallback as loadWatchesRequest: errors give an empty list.
        return runCatching { app.donorApi.watches() }.getOrDefault(emptyList())
    }

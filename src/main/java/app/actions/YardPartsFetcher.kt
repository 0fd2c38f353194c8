package app.actions

import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PartDto

// Returns the yard's current parts, or an empty list on failure.
class YardPartsFetcher(
    private val app: DonorApp,
) {
    suspend operator fun invoke(): List<PartDto> {
        // Any failure yields an empty list, same as having no parts.
        return try { app.donorApi.yardParts() } catch (_: Throwable) { emptyList() }
    }
}

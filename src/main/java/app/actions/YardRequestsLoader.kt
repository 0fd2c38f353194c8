package app.actions

import kotlinx.coroutines.CoroutineScope
import ru.welvirix.app.DonorApp

/** Заявки к разборке; при любой ошибке — пустой список. */
class YardRequestsLoader(val app: DonorApp) : suspend (CoroutineScope) -> List<*> {
    /**
     * Any failure, cancellation included, gives an empty list instead of throwing.
     */
    override suspend fun invoke(scope: CoroutineScope): List<*> =
        runCatching { app.donorApi.yardRequests() }.getOrElse { emptyList() }
}

package app.actions

import kotlinx.coroutines.CoroutineScope
import ru.welvirix.app.DonorApp

/** Список моих заявок; при любой ошибке — пустой список. */
class MyRequestsLoader(val app: DonorApp) : suspend (CoroutineScope) -> List<*> {
    /**
     * Any failure, cancellation included, gives an empty list instead of throwing.
     */
    override suspend fun invoke(scope: CoroutineScope): List<*> =
        runCatching { app.donorApi.myRequests() }.getOrElse { emptyList() }
}

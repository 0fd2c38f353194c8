package app.actions

import kotlinx.coroutines.CoroutineScope
import ru.welvirix.app.DonorApp

/** Запчасти разборки; при любой ошибке — пустой список. */
class YardPartsLoader(val app: DonorApp) : suspend (CoroutineScope) -> List<*> {
    /**
     * Any failure, cancellation included, gives an empty list instead of throwing.
     */
    override suspend fun invoke(scope: CoroutineScope): List<*> =
        runCatching { app.donorApi.yardParts() }.getOrElse { emptyList() }
}

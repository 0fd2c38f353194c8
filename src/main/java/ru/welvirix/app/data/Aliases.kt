package ru.welvirix.app.data

import kotlinx.serialization.Serializable

// One wire type serves every name the screens and loaders use for it.
typealias YardDto = YardListDto
typealias PublicYardDto = YardListDto
typealias PartSearchHit = PartDto
typealias InventoryItemDto = PartDto
typealias YardSearchHit = StockMakeDto
typealias MyRequestDto = BuyerRequestDto
typealias RequestEventDto = YardRequestDto
typealias DealDto = BuyerDealDto
typealias CatalogItemDto = WatchDto
typealias HoursDto = ru.welvirix.app.ui.DayHours

/** Фильтр каталога: текст, марка, модель, рейтинг, сортировка, статус. */
data class FeedFilter(
    val q: String = "",
    val make: String = "",
    val model: String = "",
    val rating: String = "",
    val sort: String = "new",
    val status: String = "stock",
)

/** Отзыв о дворе. */
@Serializable
data class YardReviewDto(val author: String = "", val stars: Int = 0, val text: String = "")

/** Отметка документа в регистрации: номер дня и флаг. */
@Serializable
data class MediaDocumentDto(val index: Int, val checked: Boolean)

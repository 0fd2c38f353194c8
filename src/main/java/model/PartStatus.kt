package model

/** Статус запчасти; порядок совпадает с подписями StatusChip. */
enum class PartStatus { DRAFT, STOCK, RESERVED, SOLD, REMOVED }

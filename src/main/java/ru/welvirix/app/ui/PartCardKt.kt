/*
 * Draws parts as Compose UI: single cards, width-driven grids, inventory rows, horizontal strips,
 * photo galleries, status chips and round yard marks. Every image goes through mediaUrl, so only
 * absolute links and site-relative paths get loaded. PartPhoto always draws a gear mark first and
 * lays any loaded photo over it, so a missing or still-loading image leaves a visible stub.
 * PartCard is the shared building block: PartGrid lays cards out in rows and the strip lists them
 * lazily. The three lowercase entry points draw a private body and hand back Unit as their Any
 * result.
 */
@file:JvmName("PartCardKt")

package ru.welvirix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import model.PartStatus
import ru.welvirix.app.DonorApi
import ru.welvirix.app.data.PartDto
import ru.welvirix.app.data.PhotoDto

/** Card of a part: photo with status chip and badges, title, price and yard. */
@Composable
fun PartCard(
    part: PartDto,
    modifier: Modifier = Modifier,
    saved: Boolean = false,
    onFavorite: (() -> Unit)? = null,
    onOpen: () -> Unit = {},
) {
    // The whole card is clickable and opens the part; the favourite IconButton inside handles its
    // own clicks.
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Panel)
            .border(1.dp, Line, RoundedCornerShape(14.dp))
            .clickable(onClick = onOpen),
    ) {
        // Photo with status chip and badges.
        Box(Modifier.fillMaxWidth().aspectRatio(4f / 3f).background(Graphite))
        {
            // The photo fills the 4:3 box; the status chip is drawn over it in the top-start
            // corner with 8dp padding.
            PartPhoto(part.photoUrl, Modifier.fillMaxSize(), size = 72.dp)
            Box(Modifier.padding(8.dp)) { StatusChip(part.partStatus) }
            // No favourite button is drawn when no handler is given. It sits bottom-end, clear of the
            // badges in the top-end corner.
            if (onFavorite != null) IconButton(
                onClick = onFavorite,
                modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp),
            ) {
                // The filled heart means the part is saved and the outlined one that it is not;
                // the description changes with it for screen readers.
                Icon(
                    if (saved) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                    contentDescription = if (saved) "В избранном" else "В избранное",
                    tint = Accent,
                )
            }
            // Urgent parts get an accent badge in the top-end corner.
            if (part.urgent) Text(
                "СРОЧНО", color = AccentInk, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                    .background(Accent, RoundedCornerShape(6.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
            // Shown only when there is no real photo; the 28dp top padding puts it under the
            // urgent badge so both fit in the same corner.
            if (part.photoUrl == null) Text(
                "ФОТО", color = Muted, fontSize = 10.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 28.dp, end = 8.dp),
            )
        }
        // The details block below the photo uses 6dp gaps and 14dp padding.
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Long titles are cut to two lines with an ellipsis.
            Text(
                part.title, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis, maxLines = 2,
            )
            // When make or model is empty this line keeps a leading or trailing space, because it
            // is not trimmed here.
            Text(
                "${part.makeName} ${part.modelName}",
                color = Muted, fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            // A sold part shows its price in SoldColor and struck through; every other status uses
            // Ink with no decoration.
            Text(
                rub(part.price),
                color = if (part.partStatus == PartStatus.SOLD) SoldColor else Ink,
                fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                textDecoration = if (part.partStatus == PartStatus.SOLD) TextDecoration.LineThrough else TextDecoration.None,
            )
            // The yard row is skipped when the yard name is blank, so a card without a yard ends
            // at the price.
            if (part.yard.name.isNotBlank()) Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 18dp mark shows the yard logo or, without one, the first letter of its name.
                LetterMark(part.yard.name, part.yard.logoUrl, size = 18.dp)
                Text(
                    part.yard.name, color = Muted, fontSize = 12.sp, modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
            }
        }
    }
}

/**
 * Lays out PartCard items in rows of equal-width cells, with the column count taken from the width
 * the parent allows.
 */
@Composable
fun PartGrid(
    parts: List<PartDto>,
    onOpen: (PartDto) -> Unit,
    modifier: Modifier = Modifier,
    saved: Set<Int> = emptySet(),
    onFavorite: ((PartDto) -> Unit)? = null,
) {
    BoxWithConstraints(modifier) {
        // Column count by available width.
        val columns = when {
            // The bounds are inclusive at 840dp and exclusive at 520dp: 900dp gives 3 columns,
            // 840dp gives 3, 600dp gives 2, 520dp gives 2 and 400dp gives 1.
            maxWidth >= 840.dp -> 3
            maxWidth < 520.dp -> 1
            else -> 2
        }
        // This is a plain Column rather than a lazy list, so every card is composed at once.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // chunked splits the list into rows of at most `columns` parts: 5 parts in 2 columns
            // give rows of 2, 2 and 1. An empty list draws no rows.
            for (rowParts in parts.chunked(columns)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Empty slots keep the last row aligned with the others.
                    val empty = columns - rowParts.size
                    // Each card takes weight 1, and so do the spacers below, so every cell in
                    // every row gets the same width. The heart counts as saved when the part id is
                    // in `saved`, and a favourite callback is built only when onFavorite is set,
                    // so without it the cards draw no heart.
                    rowParts.forEach { dto ->
                        PartCard(
                            dto,
                            Modifier.weight(1f),
                            saved.contains(dto.id),
                            onFavorite?.let { handler -> { PartGridItemAction(handler, dto, 1).invoke() } },
                            { PartGridItemAction(onOpen, dto, 0).invoke() },
                        )
                    }
                    // With 5 parts in 2 columns the last row gets one spacer, so its single card
                    // stays half-width instead of stretching across the row.
                    repeat(empty) {
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * Draws one photo over a Graphite box; size sets only the gear stub, while the photo follows the
 * modifier.
 */
@Composable
fun PartPhoto(url: String?, modifier: Modifier = Modifier, size: Dp = 72.dp) {
    // A null, blank or unsupported URL resolves to null, and then only the gear is drawn.
    val resolved = mediaUrl(url)
    Box(modifier.background(Graphite), contentAlignment = Alignment.Center) {
        // Gear mark stays underneath as a stub while the photo is missing or loading.
        GearMark(Modifier.size(size), Accent.copy(alpha = 0.85f))
        if (resolved != null) {
            // Crop fills the box and trims the photo's overflow; the 100ms crossfade fades it in
            // over the gear.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current).data(resolved).crossfade(100).build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Shows a part's photos, swiping through them when there are two or more.
 */
@Composable
fun PhotoGallery(photos: List<PhotoDto>, modifier: Modifier = Modifier) {
    // This keeps the same photos that photoUrl picks from: not placeholders and with a non-blank
    // URL.
    val real = photos.filter { !it.placeholder && !it.url.isNullOrBlank() }
    // Zero or one real photo skips the pager: one photo is drawn on its own, and none passes null
    // so only the gear appears.
    if (real.size <= 1) {
        PartPhoto(real.firstOrNull()?.url, modifier.fillMaxWidth().aspectRatio(4f / 3f))
        return
    }
    // The page count is read through a lambda, so the pager follows the size of the filtered list.
    val pagerState = rememberPagerState(pageCount = { real.size })
    Column(modifier) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f)) { page ->
            PartPhoto(real[page].url, Modifier.fillMaxSize(), 96.dp)
        }
        // Page indicator: the current page is a larger accent dot.
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // One dot per real photo: the current page gets an 8dp accent dot and the others 6dp
            // Dim dots.
            for (i in 0 until real.size) {
                Box(
                    Modifier
                        .padding(horizontal = 3.dp)
                        .size(if (pagerState.currentPage == i) 8.dp else 6.dp)
                        .clip(CircleShape)
                        .background(if (pagerState.currentPage == i) Accent else Dim),
                )
            }
        }
    }
}

/**
 * Draws a pill with a coloured dot and a Russian label for the status.
 */
@Composable
fun StatusChip(status: PartStatus) {
    // Ordinals follow the declaration order of the status enum.
    val color = when (status.ordinal) {
        0 -> Dim
        1 -> Ok
        2 -> Reserved
        3 -> SoldColor
        4 -> Dim
        else -> throw NoWhenBranchMatchedException()
    }
    // Graphite at 88% goes down first and the status colour at 28% is laid over it, so the chip
    // stays readable over a bright photo.
    Row(
        Modifier
            .clip(RoundedCornerShape(99.dp))
            .background(Graphite.copy(alpha = 0.88f))
            .background(color.copy(alpha = 0.28f))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(color))
        val label = when (status.ordinal) {
            0 -> "Черновик"
            1 -> "В наличии"
            2 -> "Бронь"
            3 -> "Продано"
            4 -> "Снято"
            else -> throw NoWhenBranchMatchedException()
        }
        Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Round mark with the first letter of [name], covered by the logo when one is available. */
@Composable
fun LetterMark(name: String, logoUrl: String?, size: Dp, modifier: Modifier = Modifier) {
    // Leading spaces are trimmed and the first character is upper-cased, so " ёлка" gives "Ё"; a
    // blank name gives a bullet.
    val letter = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "•"
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(Graphite)
            .border(1.dp, Line, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The letter scales with the mark: an 18dp mark gets 0.42 × 18 = 7.56sp text.
        Text(
            letter, color = Accent, fontSize = (0.42f * size.value).sp, fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        // The logo goes through the same URL rules as photos, and is laid over the letter, which
        // stays underneath while it loads.
        val logo = mediaUrl(logoUrl)
        if (logo != null && logo.isNotBlank()) {
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current).data(logo).crossfade(100).build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** First real (non-placeholder, non-blank) photo of the part. */
val PartDto.photoUrl: String?
    get() = photos.firstOrNull { !it.placeholder && !it.url.isNullOrBlank() }?.url

/** Absolute URL for media: absolute links pass through, site-relative paths get the API's base address. */
fun mediaUrl(url: String?): String? {
    // Null or blank input gives null, so callers can check for null alone.
    if (url == null || url.isBlank()) return null
    // http, https and file links are returned unchanged.
    if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file:")) return url
    // Anything that is neither absolute nor starts with "/" is dropped rather than guessed at.
    if (!url.startsWith("/")) return null
    // The base's trailing slashes are trimmed because the path already starts with "/", so the
    // joined URL has a single slash there.
    return DonorApi.baseUrl.trimEnd('/') + url
}

/** Status badge of an inventory row (LaunchStepSlot kind 2). */
@Composable
fun partCardBadge(status: PartStatus, changed: Int): Any {
    // A composable that returns a value has no group of its own; the body gets one.
    PartCardBadgeBody(status)
    // The changed parameter is not read; callers get Unit as the Any result.
    return Unit
}

@Composable
private fun PartCardBadgeBody(status: PartStatus) {
    StatusChip(status)
}

/** Inventory rows: thumbnail, title, make and model, price and status badge (PartCardCallback kind 0). */
@Composable
fun partCardList(parts: List<PartDto>, modifier: Modifier, changed: Int, defaults: Int): Any {
    // A composable that returns a value has no group of its own; the body gets one.
    PartCardListBody(parts, modifier)
    // The changed and defaults parameters are not read here; the result is always Unit.
    return Unit
}

@Composable
private fun PartCardListBody(parts: List<PartDto>, modifier: Modifier) {
    // Rows are composed in a plain Column, one per part, with 8dp between them.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        parts.forEach { part ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Panel)
                    .border(1.dp, Line, RoundedCornerShape(14.dp))
                    .padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 64dp thumbnail with rounded corners and a 32dp gear stub.
                PartPhoto(part.photoUrl, Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)), size = 32.dp)
                // The weighted text column takes the width left over after the thumbnail and the
                // status badge.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(part.title, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 2)
                    // trim drops the stray space when make or model is empty, for example "Lada "
                    // becomes "Lada".
                    Text("${part.makeName} ${part.modelName}".trim(), color = Muted, fontSize = 12.sp, maxLines = 1)
                    Text(rub(part.price), color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                // The status badge sits at the end of the row, centred vertically.
                LaunchStepSlot(0, 2, part.partStatus).invoke(currentComposer, 0)
            }
        }
    }
}

/** A horizontal strip of part cards, e.g. the newest parts (PartCardCallback kind 1). */
@Composable
fun partCardStrip(parts: List<PartDto>, modifier: Modifier, changed: Int, defaults: Int): Any {
    // A composable that returns a value has no group of its own; the body gets one.
    PartCardStripBody(parts, modifier)
    // As in partCardList, changed and defaults are not read and the result is Unit.
    return Unit
}

@Composable
private fun PartCardStripBody(parts: List<PartDto>, modifier: Modifier) {
    LazyRow(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each card gets a key from the part, and the `!!` throws if that key is null. Cards are
        // 180dp wide, and no favourite handler is passed, so strip cards draw no heart.
        items(parts, key = { ScreenMapper(1).invoke(it)!! }) { part -> PartCard(part, Modifier.width(180.dp)) }
    }
}

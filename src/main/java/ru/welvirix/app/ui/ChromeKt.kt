/*
 * Shared navigation chrome for a Compose app: tab lists for two roles, a scaffold that picks a
 * side rail or a bottom tab bar by screen width, the bottom bar itself, a top bar and a full-width
 * filled button. DonorScaffold asks tabletWidth for the layout, then renders either NavigationRail
 * beside centred content or content stacked above DonorTabBar. Selection is not stored here: the
 * caller passes the selected tab id and gets the tapped id back through onSelect, and ids are
 * matched by plain string equality. The badge count is passed through to the tab bar, which shows
 * it only on the "my" and "req" tabs.
 */
package ru.welvirix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The ids here are what callers compare with `selected` and receive from onSelect; "my" is one of
 * the two ids that can carry the badge.
 */
val BuyerTabs = listOf(
    TabSpec("search", "Поиск", Icons.Outlined.Search),
    TabSpec("feed", "Лента", Icons.Outlined.GridView),
    TabSpec("my", "Мои заявки", Icons.Outlined.ClipboardList),
    TabSpec("profile", "Профиль", Icons.Outlined.Person),
)

/**
 * "add" is the only entry with plus set, so it gets the solid accent treatment in both layouts;
 * "req" can carry the badge.
 */
val YardTabs = listOf(
    TabSpec("inv", "Склад", Icons.Outlined.Home),
    TabSpec("add", "Добавить", Icons.Outlined.Add, plus = true),
    TabSpec("req", "Заявки", Icons.Outlined.ClipboardList),
    TabSpec("profile", "Профиль", Icons.Outlined.Person),
)

private val ColorTransparent = Color.Transparent

/**
 * Две раскладки:
 *  - телефон (< 600dp) или скрытая навигация: таб-бар внизу;
 *  - планшет (≥ 600dp): навигационный рейл слева, контент по центру не шире 960dp.
 */
@Composable
fun DonorScaffold(
    tabs: List<TabSpec>,
    selected: String,
    badge: Int = 0,
    showTabBar: Boolean = true,
    onSelect: (String) -> Unit,
    content: @Composable () -> Unit,
) {
    // Both conditions are required, so a tablet with showTabBar false falls into the Column branch
    // without a bar, and its content is not capped at 960dp (an 800dp screen gives 800dp of
    // content).
    if (tabletWidth() && showTabBar) Row(Modifier.fillMaxSize().pageBackdrop()) {
        NavigationRail(containerColor = GraphiteBar) {
            tabs.forEach { t ->
                val on = t.id == selected
                // alwaysShowLabel is false, so rail labels show only for the selected item; the
                // explicit icon tint keeps plus items accent-coloured even when unselected.
                NavigationRailItem(
                    selected = on, onClick = { onSelect(t.id) },
                    icon = { Icon(t.icon, t.label, tint = if (on || t.plus) Accent else Muted) },
                    label = { Text(t.label, fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 1) },
                    alwaysShowLabel = false,
                    colors = NavigationRailItemDefaults.colors(
                        selectedIconColor = Accent,
                        selectedTextColor = Accent,
                        indicatorColor = Accent.copy(alpha = 0.18f),
                        unselectedIconColor = Muted,
                        unselectedTextColor = Dim,
                    ),
                )
            }
        }
        // weight(1f) gives this box all the width left after the rail, and TopCenter centres the
        // capped inner box: with 1200dp left, content is 960dp with 120dp on each side.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopCenter) {
            Box(Modifier.widthIn(max = 960.dp).fillMaxHeight()) { content() }
        }
    } else Column(Modifier.fillMaxSize()) {
        // weight(1f) gives content the height left after the bar, and clipToBounds stops oversized
        // content from drawing over the bar.
        Box(Modifier.weight(1f).clipToBounds()) { content() }
        if (showTabBar) DonorTabBar(tabs, selected, badge, onSelect)
    }
}

/**
 * Each tab gets an equal share of the width through weight(1f), with at least 48dp of tappable
 * height, and a tap reports the tab's id.
 */
@Composable
fun DonorTabBar(tabs: List<TabSpec>, selected: String, badge: Int = 0, onSelect: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(GraphiteBar).padding(bottom = 6.dp),
    ) {
        tabs.forEach { t ->
            val on = t.id == selected
            Column(
                Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clickable { onSelect(t.id) }
                    .padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // заливка вокруг иконки: акцент для plus, полупрозрачный акцент для активного пункта
                Box(
                    Modifier
                        .size(if (t.plus) 52.dp else 56.dp, if (t.plus) 34.dp else 30.dp)
                        .clip(RoundedCornerShape(if (t.plus) 12.dp else 15.dp))
                        .background(
                            when {
                                // plus is checked first, so a selected plus tab keeps its solid
                                // fill instead of the translucent one; the icon tint below follows
                                // the same order.
                                t.plus -> Accent
                                on -> Accent.copy(alpha = 0.18f)
                                else -> ColorTransparent
                            }
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        t.icon, t.label,
                        tint = when { t.plus -> AccentInk; on -> Accent; else -> Muted },
                    )
                    // The count shows only when it is positive and only on the "my" or "req" tabs,
                    // pinned to the top-end corner of the icon box: with 3, "3" appears there;
                    // with 0, nothing does.
                    if (badge > 0 && t.id in setOf("my", "req"))
                        Text(
                            badge.toString(),
                            modifier = Modifier.align(Alignment.TopEnd).background(Accent, RoundedCornerShape(99.dp)).padding(horizontal = 4.dp),
                            color = AccentInk,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                }
                // Labels may wrap to two 13sp lines before being ellipsized; selected and plus
                // tabs are bold and accent-coloured.
                Text(
                    t.label,
                    color = if (on || t.plus) Accent else Dim,
                    fontSize = 11.sp,
                    fontWeight = if (on || t.plus) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    lineHeight = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // полоска под активным пунктом
                Box(
                    Modifier.padding(top = 2.dp).size(22.dp, 3.dp).clip(RoundedCornerShape(99.dp))
                        .background(if (on) Accent else ColorTransparent),
                )
            }
        }
    }
}

/**
 * A null badgeText hides the pill; with the default no-op onBadgeClick, a shown pill still takes
 * taps but does nothing.
 */
@Composable
fun DonorTopBar(title: String, subtitle: String, badgeText: String? = null, onBadgeClick: () -> Unit = {}) {
    Column(Modifier.background(GraphiteBar)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GearMark(Modifier.size(28.dp))
            Column(Modifier.padding(start = 8.dp).weight(1f)) {
                Text(title, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.5.sp)
                Text(subtitle, color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            if (badgeText != null) {
                Text(
                    badgeText,
                    Modifier.clip(RoundedCornerShape(99.dp)).background(Panel).clickable(onClick = onBadgeClick).padding(horizontal = 12.dp, vertical = 8.dp),
                    color = Ink,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // The stripe sits under the title row inside the same bar-coloured column.
        HazardStripe()
    }
}

/**
 * The caller's modifier comes before fillMaxWidth, so padding or width limits passed in still
 * apply, and clip comes before clickable, so the touch ripple stays inside the rounded shape.
 */
@Composable
fun OrangeButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier

            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Accent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = AccentInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The threshold is inclusive: 600dp counts as tablet, 599dp as phone. Reading LocalConfiguration
 * means callers recompose when the width changes, for example on rotation.
 */
@Composable
fun tabletWidth(): Boolean = LocalConfiguration.current.screenWidthDp >= 600

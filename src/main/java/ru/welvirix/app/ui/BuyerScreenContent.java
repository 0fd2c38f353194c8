/*
 * Captures every argument of the buyer search screen so that the screen can be composed later as a
 * function of a Composer and an Integer flag word. There is no kind: invoke always calls
 * searchScreenContent once. It passes all stored fields in declaration order, then the composer,
 * the unboxed flags and two trailing zeros.
 */
package ru.welvirix.app.ui;

import java.util.List;
import java.util.Set;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import ru.welvirix.app.data.HomeStatsDto;
import ru.welvirix.app.data.TopYardsDto;

public final class BuyerScreenContent implements Function2 {
    public final List items;
    public final Function1 onItemClick;
    public final kotlin.jvm.functions.Function5 onSearch;
    public final Function0 onSearchClick;
    public final String query;
    public final Function0 onCatalogClick;
    public final Function0 onRequestsClick;
    public final Function0 onYardsClick;
    public final String city;
    public final Set favoriteIds;
    public final Function1 onFavoriteToggle;
    public final Function2 suggestMakes;
    public final kotlin.jvm.functions.Function3 suggestModels;
    public final TopYardsDto topYards;
    public final Function1 onTopYardClick;
    public final Function0 onAllTopYardsClick;
    public final HomeStatsDto homeStats;
    public final Function0 onStockClick;
    public final Function0 onReservedClick;
    /**
     * changed, changed1 and defaults are stored as given and handed back to searchScreenContent
     * unaltered; this class never reads or combines them.
     */
    public final int changed;
    public final int changed1;
    public final int defaults;

    /**
     * Twenty-two parameters, many sharing the Function0 type, are stored by position. Swapping two
     * callbacks at a call site still compiles and silently rebinds the buttons.
     */
    public BuyerScreenContent(List items, Function1 onItemClick, kotlin.jvm.functions.Function5 onSearch, Function0 onSearchClick, String query,
            Function0 onCatalogClick, Function0 onRequestsClick, Function0 onYardsClick, String city, Set favoriteIds,
            Function1 onFavoriteToggle, Function2 suggestMakes, kotlin.jvm.functions.Function3 suggestModels, TopYardsDto topYards,
            Function1 onTopYardClick, Function0 onAllTopYardsClick, HomeStatsDto homeStats, Function0 onStockClick,
            Function0 onReservedClick, int changed, int changed1, int defaults) {
        this.items = items;
        this.onItemClick = onItemClick;
        this.onSearch = onSearch;
        this.onSearchClick = onSearchClick;
        this.query = query;
        this.onCatalogClick = onCatalogClick;
        this.onRequestsClick = onRequestsClick;
        this.onYardsClick = onYardsClick;
        this.city = city;
        this.favoriteIds = favoriteIds;
        this.onFavoriteToggle = onFavoriteToggle;
        this.suggestMakes = suggestMakes;
        this.suggestModels = suggestModels;
        this.topYards = topYards;
        this.onTopYardClick = onTopYardClick;
        this.onAllTopYardsClick = onAllTopYardsClick;
        this.homeStats = homeStats;
        this.onStockClick = onStockClick;
        this.onReservedClick = onReservedClick;
        this.changed = changed;
        this.changed1 = changed1;
        this.defaults = defaults;
    }

    @Override // Function2
    public final Object invoke(Object composer, Object flags) {
        // Unboxing throws NullPointerException on null flags and ClassCastException on a
        // non-Integer, before any screen code runs.
        int intValue = (Integer) flags;
        // The last two arguments are 0 on every call; only the composer and flags differ between
        // invocations.
        return BuyerScreensKt.searchScreenContent(this.items, this.onItemClick, this.onSearch, this.onSearchClick, this.query, this.onCatalogClick, this.onRequestsClick, this.onYardsClick, this.city, this.favoriteIds, this.onFavoriteToggle, this.suggestMakes, this.suggestModels, this.topYards, this.onTopYardClick, this.onAllTopYardsClick, this.homeStats, this.onStockClick, this.onReservedClick, this.changed, this.changed1, this.defaults, (Composer) composer, intValue, 0, 0);
    }
}

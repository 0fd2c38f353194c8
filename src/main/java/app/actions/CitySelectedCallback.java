/*
 * Applies a city chosen in a picker, or null for no city, and then reruns the catalog search. The
 * slug and display name are written to their states and the picker is closed.
 * searchCatalogWithDefaults is then called with the feed, stock, makes, filter and sort states, so
 * it reads the new slug.
 */
package app.actions;

import ru.welvirix.app.DonorApp;
import ru.welvirix.app.data.CityDto;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CoroutineScope;
import androidx.compose.runtime.MutableState;

public final class CitySelectedCallback implements Function1 {

    @Override
    public final Object invoke(Object selectedCity) {
        // A null selection means the whole country: the slug becomes "" and the name becomes the
        // fixed "Вся Россия" label. A city whose slug or name is null gets the same fallback for
        // that field only, so neither state ever receives null.
        CityDto cityDto = (CityDto) selectedCity;
        String city = "";

        if (cityDto != null) {
            city = cityDto.getSlug();
            if (city == null) {
                city = "";
            }
        }
        slugState.setValue(city);

        // The name is decided separately from the slug. A city with a slug but a null name still
        // shows the country label.
        String newName = (cityDto == null) ? "Вся Россия" : cityDto.getName();
        if (newName == null) {
            newName = "Вся Россия";
        }
        nameState.setValue(newName);

        // The slug, name and flag are all written before the search, so the search sees the new slug
        // through slugState, which is passed to it.
        cityPickerOpenState.setValue(false);
        // slugState sits among the form states passed positionally, between makesState and
        // app. Keep this argument order in step with searchCatalogWithDefaults.
        AppContent.searchCatalogWithDefaults(
                scope, feedItemsState, feedPageState, feedEmptyState, feedErrorState,
                stockState, makesState, slugState, app, filterState, sortState, null, null, 129024
        );
        return Unit.INSTANCE;
    }

    public final MutableState slugState;
    public final MutableState nameState;
    public final MutableState cityPickerOpenState;
    public final CoroutineScope scope;
    public final MutableState feedItemsState;
    public final MutableState feedPageState;
    public final MutableState feedEmptyState;
    public final MutableState feedErrorState;
    public final MutableState stockState;
    public final MutableState makesState;
    public final DonorApp app;
    public final MutableState filterState;
    public final MutableState sortState;

    /**
     * Thirteen positional arguments are stored as they are. Every call refreshes the feed into the
     * states captured here.
     */
    public CitySelectedCallback(MutableState slugState, MutableState nameState, MutableState cityPickerOpenState, CoroutineScope coroutineScope, MutableState feedItemsState, MutableState feedPageState, MutableState feedEmptyState, MutableState feedErrorState, MutableState stockState, MutableState makesState, DonorApp donorApp, MutableState filterState, MutableState sortState) {
        this.slugState = slugState;
        this.nameState = nameState;
        this.cityPickerOpenState = cityPickerOpenState;
        this.scope = coroutineScope;
        this.feedItemsState = feedItemsState;
        this.feedPageState = feedPageState;
        this.feedEmptyState = feedEmptyState;
        this.feedErrorState = feedErrorState;
        this.stockState = stockState;
        this.makesState = makesState;
        this.app = donorApp;
        this.filterState = filterState;
        this.sortState = sortState;
    }
}

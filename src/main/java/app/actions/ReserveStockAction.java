/*
 * Runs a catalog search filtered by one status and then switches the screen state to the feed.
 * Selector 0 searches with "stock" and any other selector with "reserved". Apart from that, both
 * branches pass the same nine form states, app and fixed arguments to AppContent.searchCatalog.
 */
package app.actions;

import ru.welvirix.app.DonorApp;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;
import androidx.compose.runtime.MutableState;

public final class ReserveStockAction implements Function0 {

    @Override
    public final Object invoke() {
        switch (selector) {
            case 0:
                String empty = "";
                // Four empty strings and "new" are passed in fixed positions before the status.
                // Keep the order in step with searchCatalog's parameters.
                AppContent.searchCatalog(scope, firstFormState, secondFormState, thirdFormState, fourthFormState, fifthFormState, sixthFormState,
                        seventhFormState, app, eighthFormState, ninthFormState, empty, empty, empty, empty, "new", "stock");
                // The feed state is set after searchCatalog returns. Whether the search has finished
                // by then depends on searchCatalog.
                feedState.setValue("feed");
                return Unit.INSTANCE;

            default:
                empty = "";
                // Only the last argument differs from the branch above, so a change to the fixed
                // arguments must be made in both places.
                AppContent.searchCatalog(scope, firstFormState, secondFormState, thirdFormState, fourthFormState, fifthFormState, sixthFormState,
                        seventhFormState, app, eighthFormState, ninthFormState, empty, empty, empty, empty, "new", "reserved");
                feedState.setValue("feed");
                return Unit.INSTANCE;
        }
    }

    public final int selector;
    public final CoroutineScope scope;
    public final MutableState firstFormState;
    public final MutableState secondFormState;
    public final MutableState thirdFormState;
    public final MutableState fourthFormState;
    public final MutableState fifthFormState;
    public final MutableState sixthFormState;
    public final MutableState seventhFormState;
    public final DonorApp app;
    public final MutableState eighthFormState;
    public final MutableState ninthFormState;
    /**
     * Receives the string "feed" on every invoke, whatever the selector.
     */
    public final MutableState feedState;

    /**
     * The arguments are stored positionally, with app between the seventh and eighth form states,
     * matching where searchCatalog expects it. Swapping two states still compiles but silently
     * changes what the search reads or writes.
     */
    public ReserveStockAction(CoroutineScope scope, MutableState firstFormState, MutableState secondFormState, MutableState thirdFormState, MutableState fourthFormState, MutableState fifthFormState, MutableState sixthFormState, MutableState seventhFormState, DonorApp app, MutableState eighthFormState, MutableState ninthFormState, MutableState feedState, int selector) {
        this.selector = selector;
        this.scope = scope;
        this.firstFormState = firstFormState;
        this.secondFormState = secondFormState;
        this.thirdFormState = thirdFormState;
        this.fourthFormState = fourthFormState;
        this.fifthFormState = fifthFormState;
        this.sixthFormState = sixthFormState;
        this.seventhFormState = seventhFormState;
        this.app = app;
        this.eighthFormState = eighthFormState;
        this.ninthFormState = ninthFormState;
        this.feedState = feedState;
    }
}

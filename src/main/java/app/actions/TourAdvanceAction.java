/*
 * Steps a tour forward by one item, or finishes it on the last item. With three items the index
 * runs 0, 1, 2. A call at index 2 marks the tour as seen under finishFlag and hides it, leaving
 * the index at 2.
 */
package app.actions;

import java.util.List;

import ru.welvirix.app.DonorApp;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import androidx.compose.runtime.MutableState;

public final class TourAdvanceAction implements Function0 {

    @Override
    public final Object invoke() {
        Object indexVal = ((Number) indexState.getValue()).intValue();
        int lastIndex = kotlin.collections.CollectionsKt.getLastIndex(items);
        // With an empty list the last index is -1, so any index ends the tour at once.
        if (((Number) indexVal).intValue() >= lastIndex) {
            app.getTokenStore().setTourSeen(finishFlag, true);
            tourState.setValue(Boolean.FALSE);
        } else {
            int newIndex = ((Number) indexState.getValue()).intValue() + 1;
            indexState.setValue(newIndex);
        }
        return Unit.INSTANCE;
    }

    public final List<?> items;
    public final boolean finishFlag;
    public final MutableState indexState;
    public final MutableState tourState;
    public final DonorApp app;

    public TourAdvanceAction(List<?> list, DonorApp donorApp, boolean finishFlag, MutableState indexState, MutableState tourState) {
        this.items = list;
        this.app = donorApp;
        this.finishFlag = finishFlag;
        this.indexState = indexState;
        this.tourState = tourState;
    }
}

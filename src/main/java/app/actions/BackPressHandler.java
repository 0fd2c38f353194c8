package app.actions;

import ru.welvirix.app.DonorApp;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import androidx.compose.runtime.MutableState;

public final class BackPressHandler implements Function0 {

    // Each call closes only the first open state, checked in this order.
    @Override
    public final Object invoke() {
        Boolean falseBoolean = Boolean.FALSE;

        // The order matters. A dialog closes before the tour, and the tour before the panel, so
        // reordering these checks changes which layer Back removes.
        if ((Boolean) dialogOpenState.getValue()) {
            dialogOpenState.setValue(falseBoolean);
        } else {
            if ((Boolean) tourVisibleState.getValue()) {
                // Same first && second key as TourCheckCoroutine. Marking it seen here stops the
                // tour from reopening on the next check.
                boolean tourKey = (Boolean) firstTourConditionState.getValue() && (Boolean) secondTourConditionState.getValue();
                app.getTokenStore().setTourSeen(tourKey, true);
                tourVisibleState.setValue(falseBoolean);
            } else {
                if ((Boolean) panelOpenState.getValue()) {
                    panelOpenState.setValue(falseBoolean);
                } else {
                    if (selectedEntryState.getValue() != null) {
                        selectedEntryState.setValue(null);
                    } else {
                        // The submitted flag is read through AppContent.readSubmitted but cleared
                        // directly to FALSE.
                        if (AppContent.readSubmitted(submittedState)) {
                            submittedState.setValue(falseBoolean);
                        } else {
                            if (selectedPartState.getValue() != null) {
                                selectedPartState.setValue(null);
                            } else {
                                if (itemIdState.getValue() != null) {
                                    // The item id and its extra are cleared together, so no extra
                                    // is left behind without an id.
                                    itemIdState.setValue(null);
                                    itemExtraState.setValue(null);
                                } else {
                                    if ((Boolean) editingState.getValue()) {
                                        editingState.setValue(falseBoolean);
                                    } else {
                                        if (yardSlugState.getValue() != null) {
                                            yardSlugState.setValue(null);
                                        } else {
                                            if (imageUrlState.getValue() != null) {
                                                // Clearing the image URL also resets the typed input
                                                // to an empty string.
                                                imageUrlState.setValue(null);
                                                imageInputState.setValue("");
                                            } else {
                                                // When nothing above is open and tourState is false,
                                                // the call does nothing.
                                                if ((Boolean) tourState.getValue()) {
                                                    tourState.setValue(falseBoolean);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return Unit.INSTANCE;
    }

    public final MutableState dialogOpenState;
    public final MutableState tourVisibleState;
    public final MutableState firstTourConditionState;
    public final MutableState secondTourConditionState;
    public final MutableState panelOpenState;
    public final MutableState selectedEntryState;
    public final MutableState submittedState;
    public final MutableState selectedPartState;
    public final MutableState itemIdState;
    public final MutableState itemExtraState;
    public final MutableState editingState;
    public final MutableState yardSlugState;
    public final MutableState imageUrlState;
    public final MutableState imageInputState;
    public final MutableState tourState;
    public final DonorApp app;

    /**
     * The sixteen arguments are positional, in the order dialog, tour visible, two tour
     * conditions, panel, entry, submitted, part, item id, item extra, editing, yard slug, image
     * URL, image input, tour. Swapping two of them compiles and silently changes which state Back
     * closes.
     */
    public BackPressHandler(DonorApp donorApp, MutableState mutableState, MutableState mutableState2, MutableState mutableState3, MutableState mutableState4, MutableState mutableState5, MutableState mutableState6, MutableState mutableState7, MutableState mutableState8, MutableState mutableState9, MutableState mutableState10, MutableState mutableState11, MutableState mutableState12, MutableState mutableState13, MutableState mutableState14, MutableState mutableState15) {
        this.app = donorApp;
        this.dialogOpenState = mutableState;
        this.tourVisibleState = mutableState2;
        this.firstTourConditionState = mutableState3;
        this.secondTourConditionState = mutableState4;
        this.panelOpenState = mutableState5;
        this.selectedEntryState = mutableState6;
        this.submittedState = mutableState7;
        this.selectedPartState = mutableState8;
        this.itemIdState = mutableState9;
        this.itemExtraState = mutableState10;
        this.editingState = mutableState11;
        this.yardSlugState = mutableState12;
        this.imageUrlState = mutableState13;
        this.imageInputState = mutableState14;
        this.tourState = mutableState15;
    }
}

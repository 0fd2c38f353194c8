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
                // Same yard mode && login key as TourCheckCoroutine. Marking it seen here stops the
                // tour from reopening on the next check.
                boolean tourKey = (Boolean) yardModeState.getValue() && (Boolean) yardLoggedInState.getValue();
                app.getTokenStore().setTourSeen(tourKey, true);
                tourVisibleState.setValue(falseBoolean);
            } else {
                if ((Boolean) panelOpenState.getValue()) {
                    panelOpenState.setValue(falseBoolean);
                } else {
                    if (selectedEntryState.getValue() != null) {
                        selectedEntryState.setValue(null);
                    } else {
                        // The request form flag is read through AppContent.readFlag but cleared
                        // directly to FALSE.
                        if (AppContent.readFlag(requestFormOpenState)) {
                            requestFormOpenState.setValue(falseBoolean);
                        } else {
                            if (selectedPartState.getValue() != null) {
                                selectedPartState.setValue(null);
                            } else {
                                if (openDealIdState.getValue() != null) {
                                    // The deal id and its answer are cleared together, so no answer
                                    // is left behind without an id.
                                    openDealIdState.setValue(null);
                                    dealAnswerState.setValue(null);
                                } else {
                                    if ((Boolean) hoursEditorOpenState.getValue()) {
                                        hoursEditorOpenState.setValue(falseBoolean);
                                    } else {
                                        if (yardSlugState.getValue() != null) {
                                            yardSlugState.setValue(null);
                                        } else {
                                            if (suggestionPathState.getValue() != null) {
                                                // Clearing the suggestion path also resets the text
                                                // to an empty string.
                                                suggestionPathState.setValue(null);
                                                suggestionTextState.setValue("");
                                            } else {
                                                // When nothing above is open and the plans are hidden,
                                                // the call does nothing.
                                                if ((Boolean) showPlansState.getValue()) {
                                                    showPlansState.setValue(falseBoolean);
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
    public final MutableState yardModeState;
    public final MutableState yardLoggedInState;
    public final MutableState panelOpenState;
    public final MutableState selectedEntryState;
    public final MutableState requestFormOpenState;
    public final MutableState selectedPartState;
    public final MutableState openDealIdState;
    public final MutableState dealAnswerState;
    public final MutableState hoursEditorOpenState;
    public final MutableState yardSlugState;
    public final MutableState suggestionPathState;
    public final MutableState suggestionTextState;
    public final MutableState showPlansState;
    public final DonorApp app;

    /**
     * The sixteen arguments are positional, in the order dialog, tour visible, two tour
     * conditions, panel, entry, request form, part, deal id, deal answer, hours editor, yard slug,
     * suggestion path, suggestion text, plans. Swapping two of them compiles and silently changes
     * which state Back closes.
     */
    public BackPressHandler(DonorApp donorApp, MutableState dialogOpenState, MutableState tourVisibleState, MutableState yardModeState, MutableState yardLoggedInState, MutableState panelOpenState, MutableState selectedEntryState, MutableState requestFormOpenState, MutableState selectedPartState, MutableState openDealIdState, MutableState dealAnswerState, MutableState hoursEditorOpenState, MutableState yardSlugState, MutableState suggestionPathState, MutableState suggestionTextState, MutableState showPlansState) {
        this.app = donorApp;
        this.dialogOpenState = dialogOpenState;
        this.tourVisibleState = tourVisibleState;
        this.yardModeState = yardModeState;
        this.yardLoggedInState = yardLoggedInState;
        this.panelOpenState = panelOpenState;
        this.selectedEntryState = selectedEntryState;
        this.requestFormOpenState = requestFormOpenState;
        this.selectedPartState = selectedPartState;
        this.openDealIdState = openDealIdState;
        this.dealAnswerState = dealAnswerState;
        this.hoursEditorOpenState = hoursEditorOpenState;
        this.yardSlugState = yardSlugState;
        this.suggestionPathState = suggestionPathState;
        this.suggestionTextState = suggestionTextState;
        this.showPlansState = showPlansState;
    }
}

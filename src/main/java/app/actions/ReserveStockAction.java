package app.actions;

import ru.welvirix.app.DonorApp;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;
import u0.V_2;

public final class ReserveStockAction implements Function0 {

    @Override
    public final Object invoke() {
        // The two branches differ only in the last argument: selector 0 passes "stock", any other
        // selector passes "reserved".
        switch (selector) {
            case 0:
                String empty = "";
                // Four empty strings and "new" are passed in fixed positions before the status.
                // Keep the order in step with saveDraftForm's parameters.
                AppContent.saveDraftForm(scope, firstFormState, secondFormState, thirdFormState, fourthFormState, fifthFormState, sixthFormState,
                        seventhFormState, app, eighthFormState, ninthFormState, empty, empty, empty, empty, "new", "stock");
                // The feed state is set after saveDraftForm returns. Whether the save has finished
                // by then depends on saveDraftForm.
                feedState.setValue("feed");
                return Unit.INSTANCE;

            default:
                empty = "";
                AppContent.saveDraftForm(scope, firstFormState, secondFormState, thirdFormState, fourthFormState, fifthFormState, sixthFormState,
                        seventhFormState, app, eighthFormState, ninthFormState, empty, empty, empty, empty, "new", "reserved");
                feedState.setValue("feed");
                return Unit.INSTANCE;
        }
    }

    public final int selector;
    public final CoroutineScope scope;
    public final V_2 firstFormState;
    public final V_2 secondFormState;
    public final V_2 thirdFormState;
    public final V_2 fourthFormState;
    public final V_2 fifthFormState;
    public final V_2 sixthFormState;
    public final V_2 seventhFormState;
    public final DonorApp app;
    public final V_2 eighthFormState;
    public final V_2 ninthFormState;
    public final V_2 feedState;

    /**
     * The scope comes first, then seven form states, the app, two more form states and the feed
     * state. The selector comes last.
     */
    public ReserveStockAction(CoroutineScope scope, V_2 firstFormState, V_2 secondFormState, V_2 thirdFormState, V_2 fourthFormState, V_2 fifthFormState, V_2 sixthFormState, V_2 seventhFormState, DonorApp app, V_2 eighthFormState, V_2 ninthFormState, V_2 feedState, int selector) {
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

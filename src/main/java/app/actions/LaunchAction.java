package app.actions;

import ru.welvirix.app.DonorApp;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;
import androidx.compose.runtime.MutableState;

public final class LaunchAction implements Function0 {

    @Override
    public final Object invoke() {
        // Selector 0 launches a LoadDirectoryAction. Any other selector launches a
        // ResetFormStateAction with the same five states.
        switch (selector) {
            case 0:
                // The same five states are passed in the same order to either task, so they must
                // match what both tasks expect.
                LoadDirectoryAction loadDirectoryAction = new LoadDirectoryAction(null, app, firstTaskState, secondTaskState, thirdTaskState, fourthTaskState, fifthTaskState);
                // Every call starts a new coroutine in scope. Nothing here cancels or waits for an
                // earlier launch, so repeated calls can run concurrently.
                x5.D_2.w(scope, null, null, loadDirectoryAction, 3);
                return Unit.INSTANCE;

            default:
                ResetFormStateAction resetFormStateAction = new ResetFormStateAction(null, app, firstTaskState, secondTaskState, thirdTaskState, fourthTaskState, fifthTaskState);
                x5.D_2.w(scope, null, null, resetFormStateAction, 3);
                return Unit.INSTANCE;
        }
    }

    public final int selector;
    public final CoroutineScope scope;
    public final DonorApp app;
    public final MutableState firstTaskState;
    public final MutableState secondTaskState;
    public final MutableState thirdTaskState;
    public final MutableState fourthTaskState;
    public final MutableState fifthTaskState;

    public LaunchAction(CoroutineScope scope, DonorApp app, MutableState firstTaskState, MutableState secondTaskState, MutableState thirdTaskState, MutableState fourthTaskState, MutableState fifthTaskState, int selector) {
        this.selector = selector;
        this.scope = scope;
        this.app = app;
        this.firstTaskState = firstTaskState;
        this.secondTaskState = secondTaskState;
        this.thirdTaskState = thirdTaskState;
        this.fourthTaskState = fourthTaskState;
        this.fifthTaskState = fifthTaskState;
    }
}

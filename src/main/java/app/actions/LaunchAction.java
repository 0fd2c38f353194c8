package app.actions;

import app.coroutine.ResumeCoroutine;
import ru.welvirix.app.DonorApp;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.CoroutineScope;
import androidx.compose.runtime.MutableState;

public final class LaunchAction implements Function0 {

    @Override
    public final Object invoke() {
        // Selector 0 launches a LoadDirectoryAction. Any other selector launches a
        // buyerLogoutAndReset with the same five states.
        switch (selector) {
            case 0:
                // The same five states are passed in the same order to either task, so they must
                // match what both tasks expect.
                // Every call starts a new coroutine in scope. Nothing here cancels or waits for an
                // earlier launch, so repeated calls can run concurrently.
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (s, c) -> LoadDirectoryActionKt.LoadDirectoryAction(app, firstTaskState, secondTaskState, thirdTaskState, fourthTaskState, fifthTaskState, new ResumeCoroutine(c, c.getContext())));
                return Unit.INSTANCE;

            default:
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (s, c) -> BuyerLogoutAndResetKt.buyerLogoutAndReset(app, firstTaskState, secondTaskState, thirdTaskState, fourthTaskState, fifthTaskState, new ResumeCoroutine(c, c.getContext())));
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

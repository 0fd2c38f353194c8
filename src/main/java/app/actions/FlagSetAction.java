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

public final class FlagSetAction implements Function0 {

    @Override
    public final Object invoke() {
        switch (selector) {
            case 0:
                // The flag is set to true before the load is launched, so it is already true while
                // the load runs. It is never reset here.
                Boolean truth = true;
                flagState.setValue(truth);
                // Selector 0 uses DirectoryLoader and any other selector uses loadDirectory, both
                // with the same three states.
                DirectoryLoader directoryLoader = new DirectoryLoader(app, firstLoadState, secondLoadState, thirdLoadState);
                // Each call launches a new coroutine without cancelling an earlier one.
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (s, c) -> directoryLoader.invoke(new ResumeCoroutine(c, c.getContext())));
                return Unit.INSTANCE;

            default:
                truth = true;
                flagState.setValue(truth);
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (s, c) -> LoadDirectoryKt.loadDirectory(app, firstLoadState, secondLoadState, thirdLoadState, new ResumeCoroutine(c, c.getContext())));
                return Unit.INSTANCE;
        }
    }

    public final int selector;
    public final CoroutineScope scope;
    public final MutableState flagState;
    public final DonorApp app;
    public final MutableState firstLoadState;
    public final MutableState secondLoadState;
    public final MutableState thirdLoadState;

    public FlagSetAction(CoroutineScope scope, MutableState flagState, DonorApp app, MutableState firstLoadState, MutableState secondLoadState, MutableState thirdLoadState, int selector) {
        this.selector = selector;
        this.scope = scope;
        this.flagState = flagState;
        this.app = app;
        this.firstLoadState = firstLoadState;
        this.secondLoadState = secondLoadState;
        this.thirdLoadState = thirdLoadState;
    }
}

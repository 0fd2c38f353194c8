package app.actions;

import ru.welvirix.app.DonorApp;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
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
                // Selector 0 uses DirectoryLoader and any other selector uses LoadDirectory, both
                // with the same three states.
                DirectoryLoader directoryLoader = new DirectoryLoader(app, firstLoadState, secondLoadState, thirdLoadState, null);
                // Each call launches a new coroutine without cancelling an earlier one.
                x5.D_2.w(scope, null, null, directoryLoader, 3);
                return Unit.INSTANCE;

            default:
                truth = true;
                flagState.setValue(truth);
                LoadDirectory loadDirectory = new LoadDirectory(app, firstLoadState, secondLoadState, thirdLoadState, null);
                x5.D_2.w(scope, null, null, loadDirectory, 3);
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

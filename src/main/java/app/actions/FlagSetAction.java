/*
 * Sets a loading flag to true and then starts a directory load in the given coroutine scope. Both
 * branches write loadingState before launching, so the flag is already true when the load begins.
 * invoke returns Unit without waiting for the load to finish. Only the loader differs by selector;
 * the app and the query, yards and panel states are passed to either one in the same way.
 */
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
                Boolean truth = true;
                loadingState.setValue(truth);
                // Selector 0 uses DirectoryLoader and any other selector uses loadDirectory, both
                // with the same three states.
                DirectoryLoader directoryLoader = new DirectoryLoader(app, queryState, yardsState, panelState);
                // Each call launches a new coroutine. Nothing here cancels an earlier load that is
                // still running.
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (s, c) -> directoryLoader.invoke(new ResumeCoroutine(c, c.getContext())));
                return Unit.INSTANCE;

            default:
                truth = true;
                loadingState.setValue(truth);
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (s, c) -> LoadDirectoryKt.loadDirectory(app, queryState, yardsState, panelState, new ResumeCoroutine(c, c.getContext())));
                return Unit.INSTANCE;
        }
    }

    public final int selector;
    public final CoroutineScope scope;
    public final MutableState loadingState;
    public final DonorApp app;
    public final MutableState queryState;
    public final MutableState yardsState;
    public final MutableState panelState;

    /**
     * Unlike the other fields, the selector is taken from the caller, so one constructor serves
     * both loaders.
     */
    public FlagSetAction(CoroutineScope scope, MutableState loadingState, DonorApp app, MutableState queryState, MutableState yardsState, MutableState panelState, int selector) {
        this.selector = selector;
        this.scope = scope;
        this.loadingState = loadingState;
        this.app = app;
        this.queryState = queryState;
        this.yardsState = yardsState;
        this.panelState = panelState;
    }
}

/*
 * Runs one of two buyer actions behind a single no-argument callback, chosen by which constructor
 * built it. With selector 0, a logged-out user is sent to the login panel with "watch" recorded as
 * pending. A logged-in user instead gets WatchesRefresh launched in the given scope with the three
 * refresh states. With selector 1, the part, the five-argument function and all six states go to
 * BuyerScreensKt.validateAndSubmit, and its result is returned. The two Object fields change
 * meaning with the selector, so each is cast only in the branch that matches it.
 */
package app.actions;

import app.coroutine.ResumeCoroutine;
import ru.welvirix.app.DonorApp;
import ru.welvirix.app.data.PartDto;
import ru.welvirix.app.ui.BuyerScreensKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.CoroutineScope;
import androidx.compose.runtime.MutableState;

public final class BuyerGateAction implements Function0 {

    @Override
    public final Object invoke() {
        // The types in partOrScope and appOrSink depend on the selector. Selector 0 holds a
        // CoroutineScope and a DonorApp, selector 1 a PartDto and an kotlin.jvm.functions.Function5.
        switch (selector) {
            case 0:
                boolean loggedIn = (Boolean) loggedInState.getValue();
                // A logged-out user gets the pending action and auth panel set, not a refresh, and
                // no coroutine is started.
                if (!loggedIn) {
                    pendingActionState.setValue("watch");
                    authPanelState.setValue("login");
                } else {
                    // The launched lambda wraps the coroutine's continuation in a ResumeCoroutine
                    // with the same context, so WatchesRefresh gets a continuation to resume on.
                    // invoke returns Unit at once and does not wait for the refresh.
                    BuildersKt.launch((CoroutineScope) partOrScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                            (s, c) -> WatchesRefreshKt.WatchesRefresh((DonorApp) appOrSink, firstRefreshState, secondRefreshState, thirdRefreshState, new ResumeCoroutine(c, c.getContext())));
                }
                return Unit.INSTANCE;

            // Any selector other than 0 lands here. Only the second constructor sets a non-zero
            // value, and it always sets 1.
            default:
                return BuyerScreensKt.validateAndSubmit((PartDto) partOrScope, (kotlin.jvm.functions.Function5) appOrSink, loggedInState, pendingActionState, authPanelState, firstRefreshState, secondRefreshState, thirdRefreshState);
        }
    }

    /**
     * Set by the constructor: 0 for the scope form, 1 for the part form. It is final, so one
     * instance never switches branch.
     */
    public final int selector;
    public final Object partOrScope;
    public final Object appOrSink;
    public final MutableState loggedInState;
    public final MutableState pendingActionState;
    public final MutableState authPanelState;
    public final MutableState firstRefreshState;
    public final MutableState secondRefreshState;
    public final MutableState thirdRefreshState;

    public BuyerGateAction(CoroutineScope scope, MutableState loggedInState, MutableState pendingActionState, MutableState authPanelState, DonorApp app, MutableState firstRefreshState, MutableState secondRefreshState, MutableState thirdRefreshState) {
        this.selector = 0;
        this.partOrScope = scope;
        this.loggedInState = loggedInState;
        this.pendingActionState = pendingActionState;
        this.authPanelState = authPanelState;
        this.appOrSink = app;
        this.firstRefreshState = firstRefreshState;
        this.secondRefreshState = secondRefreshState;
        this.thirdRefreshState = thirdRefreshState;
    }

    public BuyerGateAction(PartDto partDto, kotlin.jvm.functions.Function5 appOrSink, MutableState loggedInState, MutableState pendingActionState, MutableState authPanelState, MutableState firstRefreshState, MutableState secondRefreshState, MutableState thirdRefreshState) {
        this.selector = 1;
        this.partOrScope = partDto;
        this.appOrSink = appOrSink;
        this.loggedInState = loggedInState;
        this.pendingActionState = pendingActionState;
        this.authPanelState = authPanelState;
        this.firstRefreshState = firstRefreshState;
        this.secondRefreshState = secondRefreshState;
        this.thirdRefreshState = thirdRefreshState;
    }
}

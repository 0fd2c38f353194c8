package app.actions;

import ru.welvirix.app.DonorApp;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import androidx.compose.runtime.MutableState;

/**
 * Tour start check. It runs straight through without suspending.
 */
public final class TourCheckCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // All Boolean states read here must hold non-null values, because unboxing a null throws
        // NullPointerException.
        boolean showSplash = (Boolean) showSplashState.getValue();
        Unit unit = Unit.INSTANCE;
        // While the splash shows, nothing changes, and the index is left as it is.
        if (showSplash) {
            return unit;
        }
        // The key is yard mode && yard login. BackPressHandler computes the same key, so both sides
        // read and write the same seen flag. The tour is shown only when that flag is false.
        boolean tourVisible = !app.getTokenStore().tourSeen(((Boolean) yardModeState.getValue()) && ((Boolean) yardLoggedInState.getValue()));
        AppContent.writeTourVisible(tourVisibleState, tourVisible);
        // The index returns to 0 even when the tour stays hidden.
        tourIndexState.setValue(Integer.valueOf(0));
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // The obj argument is ignored. Each call builds a fresh instance from the same captured
        // states.
        return new TourCheckCoroutine(continuation, app, showSplashState, yardModeState, yardLoggedInState, tourVisibleState, tourIndexState);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((TourCheckCoroutine) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    public final DonorApp app;
    public final MutableState showSplashState;
    public final MutableState yardModeState;
    public final MutableState yardLoggedInState;
    public final MutableState tourVisibleState;
    public final MutableState tourIndexState;

    public TourCheckCoroutine(Continuation continuation, DonorApp donorApp, MutableState showSplashState, MutableState yardModeState, MutableState yardLoggedInState, MutableState tourVisibleState, MutableState tourIndexState) {
        super(2, continuation);
        this.app = donorApp;
        this.showSplashState = showSplashState;
        this.yardModeState = yardModeState;
        this.yardLoggedInState = yardLoggedInState;
        this.tourVisibleState = tourVisibleState;
        this.tourIndexState = tourIndexState;
    }
}

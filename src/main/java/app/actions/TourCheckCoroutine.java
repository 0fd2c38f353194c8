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
        boolean boolValue = (Boolean) tourSeenState.getValue();
        Unit unit = Unit.INSTANCE;
        // When tourSeenState is already true, nothing changes, and the index is left as it is.
        if (boolValue) {
            return unit;
        }
        // The seen key is first && second. BackPressHandler computes the same key, so both sides
        // read and write the same seen flag. The tour is shown only when that flag is false.
        boolean hoursOpen = !app.getTokenStore().tourSeen(((Boolean) firstTourConditionState.getValue()) && ((Boolean) secondTourConditionState.getValue()));
        AppContent.writeHoursOpen(tourVisibleState, hoursOpen);
        // The index returns to 0 even when the tour stays hidden.
        tourIndexState.setValue(Integer.valueOf(0));
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // The obj argument is ignored. Each call builds a fresh instance from the same captured
        // states.
        return new TourCheckCoroutine(continuation, app, tourSeenState, firstTourConditionState, secondTourConditionState, tourVisibleState, tourIndexState);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((TourCheckCoroutine) create((CoroutineScope) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    public final DonorApp app;
    public final MutableState tourSeenState;
    public final MutableState firstTourConditionState;
    public final MutableState secondTourConditionState;
    public final MutableState tourVisibleState;
    public final MutableState tourIndexState;

    public TourCheckCoroutine(Continuation continuation, DonorApp donorApp, MutableState mutableState, MutableState mutableState2, MutableState mutableState3, MutableState mutableState4, MutableState mutableState5) {
        super(2, continuation);
        this.app = donorApp;
        this.tourSeenState = mutableState;
        this.firstTourConditionState = mutableState2;
        this.secondTourConditionState = mutableState3;
        this.tourVisibleState = mutableState4;
        this.tourIndexState = mutableState5;
    }
}

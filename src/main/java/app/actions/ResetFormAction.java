/*
 * Writes a fixed pair of values into two states, picked by the selector given at construction.
 * Selectors 0 and 2 to 4 clear formState to null and set queryState to "", "search", "my" or null.
 * Selector 1 sets both states to FALSE. Selector 5 and any value above 7 write a true flag through
 * AppContent.writeFlag with "inv", and 6 and 7 write a false flag with "search".
 */
package app.actions;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import androidx.compose.runtime.MutableState;

public final class ResetFormAction implements Function0 {

    @Override
    public final Object invoke() {
        switch (selector) {
            case 0:
                formState.setValue(null);
                queryState.setValue("");
                return Unit.INSTANCE;
            case 1:
                formState.setValue(Boolean.FALSE);
                queryState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 2:
                formState.setValue(null);
                queryState.setValue("search");
                return Unit.INSTANCE;
            case 3:
                formState.setValue(null);
                queryState.setValue("my");
                return Unit.INSTANCE;
            case 4:
                formState.setValue(null);
                queryState.setValue(null);
                return Unit.INSTANCE;
            case 5:
                // Flags go through AppContent.writeFlag here, while selector 1 writes
                // Boolean.FALSE directly.
                AppContent.writeFlag(formState, true);
                queryState.setValue("inv");
                return Unit.INSTANCE;
            case 6:
            case 7:
                AppContent.writeFlag(formState, false);
                queryState.setValue("search");
                return Unit.INSTANCE;
            default:
                AppContent.writeFlag(formState, true);
                queryState.setValue("inv");
                return Unit.INSTANCE;
        }
    }

    public final int selector;
    public final MutableState formState;
    public final MutableState queryState;

    public ResetFormAction(MutableState formState, MutableState queryState, int selector) {
        this.selector = selector;
        this.formState = formState;
        this.queryState = queryState;
    }
}

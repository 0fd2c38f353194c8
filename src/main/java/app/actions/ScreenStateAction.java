/*
 * Writes one constant into a single state, chosen by the selector given at construction. Selectors
 * 0, 1, 3, 5 to 8 and 10 to 12 write null. Selector 2 writes FALSE, and 14 to 16 and 20 write
 * TRUE. The rest write a screen name; 4, 17 and any unlisted value, such as 23 or -1, all give
 * "help".
 */
package app.actions;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import androidx.compose.runtime.MutableState;

public final class ScreenStateAction implements Function0 {

    @Override
    public final Object invoke() {
        // The state is untyped, so one instance may write a Boolean, a String or null depending on
        // its selector. Readers must expect whichever type their selector writes.
        switch (selector) {
            case 0:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
                stateValue.setValue(null);
                return Unit.INSTANCE;
            case 14:
            case 15:
            case 16:
                stateValue.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 20:
                stateValue.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 2:
                stateValue.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 1:
            case 3:
                stateValue.setValue(null);
                return Unit.INSTANCE;
            case 13:
                stateValue.setValue("saved");
                return Unit.INSTANCE;
            case 9:
                stateValue.setValue("suggest");
                return Unit.INSTANCE;
            case 4:
            case 17:
                stateValue.setValue("help");
                return Unit.INSTANCE;
            case 18:
                stateValue.setValue("add");
                return Unit.INSTANCE;
            case 19:
                stateValue.setValue("profile");
                return Unit.INSTANCE;
            case 21:
                stateValue.setValue("login");
                return Unit.INSTANCE;
            case 22:
                stateValue.setValue("register");
                return Unit.INSTANCE;
            default:
                stateValue.setValue("help");
                return Unit.INSTANCE;
        }
    }

    public final int selector;
    public final MutableState stateValue;

    public ScreenStateAction(MutableState stateValue, int selector) {
        this.selector = selector;
        this.stateValue = stateValue;
    }
}

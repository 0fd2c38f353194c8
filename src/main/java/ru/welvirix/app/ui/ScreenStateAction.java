package ru.welvirix.app.ui;

import kotlin.Function;
import kotlin.jvm.functions.Function0;

/**
 * The four Object slots hold states or strings depending on kind. Handler is cast to a different
 * type in each branch.
 */
public final class ScreenStateAction implements Function0 {
    // Selects which merged lambda body runs.
    public final int kind;
    public final Function handler;
    public final u0.V_2 state;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * Meant for kinds 0 and 2. Passing kind 1 here would cast state objects to String and throw
     * ClassCastException.
     */
    public ScreenStateAction(Function handler, u0.V_2 state, u0.V_2 first, u0.V_2 second, u0.V_2 third, u0.V_2 fourth, int kind) {
        this.kind = kind;
        this.handler = handler;
        this.state = state;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Fixes kind at 1 so the handler and strings match the public yard filter branch. State is
     * passed last to that function but second to the others.
     */
    public ScreenStateAction(l5.i_2 handler, String first, String second, String third, String fourth, u0.V_2 state) {
        this.kind = 1;
        this.handler = handler;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.state = state;
    }

    @Override // Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return BuyerScreensKt.searchCatalogItem((l5.h_2) this.handler, this.state, (u0.V_2) this.first, (u0.V_2) this.second, (u0.V_2) this.third, (u0.V_2) this.fourth);
            case 1:
                return BuyerScreensKt.publicYardFilterAction((l5.i_2) this.handler, (String) this.first, (String) this.second, (String) this.third, (String) this.fourth, this.state);
            default:
                return SuggestionScreenKt.submitSuggestion((l5.g_2) this.handler, this.state, (u0.V_2) this.first, (u0.V_2) this.second, (u0.V_2) this.third, (u0.V_2) this.fourth);
        }
    }
}

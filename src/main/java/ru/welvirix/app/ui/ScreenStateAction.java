/*
 * Lets a button with no arguments submit a form whose fields live in MutableState objects: the
 * catalog search, a yard filter or a suggestion. The handler is stored as a bare Function and cast
 * by kind to Function5, Function6 or Function4. first to fourth hold either states or strings,
 * depending on which constructor built the object.
 */
package ru.welvirix.app.ui;

import kotlin.Function;
import kotlin.jvm.functions.Function0;

public final class ScreenStateAction implements Function0 {
    // Selects which merged lambda body runs.
    public final int kind;
    public final Function handler;
    public final androidx.compose.runtime.MutableState state;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * Used for kinds 0 and 2, where the four extra slots are MutableStates. Passing kind 1 here
     * would cast states to String and fail on invoke.
     */
    public ScreenStateAction(Function handler, androidx.compose.runtime.MutableState state, androidx.compose.runtime.MutableState first, androidx.compose.runtime.MutableState second, androidx.compose.runtime.MutableState third, androidx.compose.runtime.MutableState fourth, int kind) {
        this.kind = kind;
        this.handler = handler;
        this.state = state;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Fixes kind 1 and keeps the four strings in argument order for publicYardFilterAction. The
     * state parameter comes last here and is also passed last to the helper.
     */
    public ScreenStateAction(kotlin.jvm.functions.Function6 handler, String first, String second, String third, String fourth, androidx.compose.runtime.MutableState state) {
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
                return BuyerScreensKt.submitCatalogSearch((kotlin.jvm.functions.Function5) this.handler, this.state, (androidx.compose.runtime.MutableState) this.first, (androidx.compose.runtime.MutableState) this.second, (androidx.compose.runtime.MutableState) this.third, (androidx.compose.runtime.MutableState) this.fourth);
            case 1:
                return BuyerScreensKt.publicYardFilterAction((kotlin.jvm.functions.Function6) this.handler, (String) this.first, (String) this.second, (String) this.third, (String) this.fourth, this.state);
            default:
                return SuggestionScreenKt.submitSuggestion((kotlin.jvm.functions.Function4) this.handler, this.state, (androidx.compose.runtime.MutableState) this.first, (androidx.compose.runtime.MutableState) this.second, (androidx.compose.runtime.MutableState) this.third, (androidx.compose.runtime.MutableState) this.fourth);
        }
    }
}

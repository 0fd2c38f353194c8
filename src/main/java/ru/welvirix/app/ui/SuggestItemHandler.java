/*
 * Receives one typed text or picked suggestion and routes it, with the captured MutableStates, to
 * a make, model or suggestion helper, or to a suggest field's text callback. The argument must be
 * a String for kind 2, kind 4 and kind 0, and for any kind above 4. It must be a SuggestItem for
 * kinds 1 and 3. The wrong type throws ClassCastException.
 */
package ru.welvirix.app.ui;

import kotlin.jvm.functions.Function1;

public final class SuggestItemHandler implements Function1 {
    // Selects which merged lambda body runs.
    public final int kind;
    public final Object target;
    public final androidx.compose.runtime.MutableState state;

    /**
     * Fixes kind 5 and stores onText in target. The default case casts target back to Function1
     * and passes it first, ahead of the argument and the state.
     */
    public SuggestItemHandler(Function1 onText, androidx.compose.runtime.MutableState state) {
        this.kind = 5;
        this.target = onText;
        this.state = state;
    }

    /**
     * Here state comes first and the second state goes into target. Kinds 0 to 4 cast target back
     * to androidx.compose.runtime.MutableState.
     */
    public SuggestItemHandler(androidx.compose.runtime.MutableState state, androidx.compose.runtime.MutableState otherState, int kind) {
        this.kind = kind;
        this.state = state;
        this.target = otherState;
    }

    @Override // Function1
    public final Object invoke(Object arg) {
        switch (this.kind) {
            case 0:
                return BuyerScreensKt.updateMakeText(this.state, (androidx.compose.runtime.MutableState) this.target, (String) arg);
            case 1:
                return BuyerScreensKt.selectMakeSuggestion(this.state, (androidx.compose.runtime.MutableState) this.target, (SuggestItem) arg);
            case 2:
                return BuyerScreensKt.updateModelText(this.state, (androidx.compose.runtime.MutableState) this.target, (String) arg);
            case 3:
                return BuyerScreensKt.selectModelSuggestion(this.state, (androidx.compose.runtime.MutableState) this.target, (SuggestItem) arg);
            case 4:
                return SuggestionScreenKt.updateSuggestionText(this.state, (androidx.compose.runtime.MutableState) this.target, (String) arg);
            default:
                return SuggestFieldKt.onSuggestFieldTextChanged((Function1) this.target, (String) arg, this.state);
        }
    }
}

package ru.welvirix.app.ui;

import kotlin.jvm.functions.Function1;

/**
 * All four kinds receive the same four states in the same order. The constructor's argument order
 * must therefore match what every target function expects.
 */
public final class SuggestQueryHandler implements Function1 {
    // Selects which merged lambda body runs.
    public final int kind;
    public final androidx.compose.runtime.MutableState textState;
    public final androidx.compose.runtime.MutableState queryState;
    public final androidx.compose.runtime.MutableState listState;
    public final androidx.compose.runtime.MutableState selectionState;

    public SuggestQueryHandler(androidx.compose.runtime.MutableState textState, androidx.compose.runtime.MutableState queryState, androidx.compose.runtime.MutableState listState, androidx.compose.runtime.MutableState selectionState, int kind) {
        this.kind = kind;
        this.textState = textState;
        this.queryState = queryState;
        this.listState = listState;
        this.selectionState = selectionState;
    }

    @Override // Function1
    public final Object invoke(Object arg) {
        // Kinds 0 and 2 take a String; kind 1 and every other kind take a SuggestItem. The wrong
        // type throws ClassCastException. Kind 3 and above reach the second-suggestion selector.
        switch (this.kind) {
            case 0:
                return BuyerScreensKt.updateQueryText(this.textState, this.queryState, this.listState, this.selectionState, (String) arg);
            case 1:
                return BuyerScreensKt.selectQuerySuggestion(this.textState, this.queryState, this.listState, this.selectionState, (SuggestItem) arg);
            case 2:
                return BuyerScreensKt.updateSecondQueryText(this.textState, this.queryState, this.listState, this.selectionState, (String) arg);
            default:
                return BuyerScreensKt.selectSecondQuerySuggestion(this.textState, this.queryState, this.listState, this.selectionState, (SuggestItem) arg);
        }
    }
}

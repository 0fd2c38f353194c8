/*
 * Handles typing into, or picking from, the catalog make and model suggestion fields. All four
 * MutableStates go in the same order to every helper, so the helper chosen by kind always receives
 * the whole make and model set. Only the helper and the argument cast depend on kind.
 */
package ru.welvirix.app.ui;

import kotlin.jvm.functions.Function1;

public final class SuggestQueryHandler implements Function1 {
    // Selects which merged lambda body runs.
    public final int kind;
    public final androidx.compose.runtime.MutableState makeTextState;
    public final androidx.compose.runtime.MutableState makeState;
    public final androidx.compose.runtime.MutableState modelTextState;
    public final androidx.compose.runtime.MutableState modelState;

    /**
     * The four states share one type and are stored by position. Passing them in another order
     * compiles but hands each helper the wrong field.
     */
    public SuggestQueryHandler(androidx.compose.runtime.MutableState makeTextState, androidx.compose.runtime.MutableState makeState, androidx.compose.runtime.MutableState modelTextState, androidx.compose.runtime.MutableState modelState, int kind) {
        this.kind = kind;
        this.makeTextState = makeTextState;
        this.makeState = makeState;
        this.modelTextState = modelTextState;
        this.modelState = modelState;
    }

    @Override // Function1
    public final Object invoke(Object arg) {
        // Kinds 0 and 2 take a String; kind 1 and every other kind take a SuggestItem. The wrong
        // type throws ClassCastException. Kind 3 and above reach the model suggestion selector.
        switch (this.kind) {
            case 0:
                return BuyerScreensKt.updateCatalogMakeText(this.makeTextState, this.makeState, this.modelTextState, this.modelState, (String) arg);
            case 1:
                return BuyerScreensKt.selectCatalogMakeSuggestion(this.makeTextState, this.makeState, this.modelTextState, this.modelState, (SuggestItem) arg);
            case 2:
                return BuyerScreensKt.updateCatalogModelText(this.makeTextState, this.makeState, this.modelTextState, this.modelState, (String) arg);
            default:
                return BuyerScreensKt.selectCatalogModelSuggestion(this.makeTextState, this.makeState, this.modelTextState, this.modelState, (SuggestItem) arg);
        }
    }
}

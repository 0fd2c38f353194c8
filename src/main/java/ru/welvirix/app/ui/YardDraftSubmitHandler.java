/*
 * Handles the make and model fields of a part draft. Kind 0 passes typed make text, and any other
 * kind passes a picked model SuggestItem. Each call also carries the callback, the captured draft
 * and one MutableState.
 */
package ru.welvirix.app.ui;

import kotlin.jvm.functions.Function1;

import ru.welvirix.app.data.PartDraft;

public final class YardDraftSubmitHandler implements Function1 {
    // Selects which merged lambda body runs.
    public final int kind;
    public final Function1 onDraftChange;
    public final PartDraft draft;
    public final androidx.compose.runtime.MutableState state;

    public YardDraftSubmitHandler(Function1 onDraftChange, PartDraft draft, androidx.compose.runtime.MutableState state, int kind) {
        this.kind = kind;
        this.onDraftChange = onDraftChange;
        this.draft = draft;
        this.state = state;
    }

    @Override // Function1
    public final Object invoke(Object arg) {
        switch (this.kind) {
            case 0:
                return YardScreensKt.editDraftMake(this.onDraftChange, this.draft, this.state, (String) arg);
            default:
                // A String argument here throws ClassCastException; only kind 0 accepts text.
                return YardScreensKt.pickDraftModel(this.onDraftChange, this.draft, this.state, (SuggestItem) arg);
        }
    }
}

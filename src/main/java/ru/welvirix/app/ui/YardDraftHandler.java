/*
 * Turns one field edit on a part draft into a call to the matching YardScreensKt helper. The
 * helper receives the draft-change callback, the draft captured at construction and the new value.
 * Kind selects the field: name, number, price, title, condition or comment.
 */
package ru.welvirix.app.ui;

import kotlin.jvm.functions.Function1;

import ru.welvirix.app.data.PartDraft;

public final class YardDraftHandler implements Function1 {
    // Selects which merged lambda body runs.
    public final int kind;
    public final Function1 onDraftChange;
    /**
     * The draft reference is fixed at construction, so a handler built before a later edit still
     * passes the older reference.
     */
    public final PartDraft draft;

    public YardDraftHandler(Function1 onDraftChange, PartDraft draft, int kind) {
        this.kind = kind;
        this.onDraftChange = onDraftChange;
        this.draft = draft;
    }

    @Override // Function1
    public final Object invoke(Object arg) {
        // Kind 3 expects a SuggestItem; every other kind expects a String. Kind 5 and above edit
        // the comment.
        switch (this.kind) {
            case 0:
                return YardScreensKt.editDraftName(this.onDraftChange, this.draft, (String) arg);
            case 1:
                return YardScreensKt.editDraftNumber(this.onDraftChange, this.draft, (String) arg);
            case 2:
                return YardScreensKt.editDraftPrice(this.onDraftChange, this.draft, (String) arg);
            case 3:
                return YardScreensKt.pickDraftTitle(this.onDraftChange, this.draft, (SuggestItem) arg);
            case 4:
                return YardScreensKt.editDraftCondition(this.onDraftChange, this.draft, (String) arg);
            default:
                return YardScreensKt.editDraftComment(this.onDraftChange, this.draft, (String) arg);
        }
    }
}

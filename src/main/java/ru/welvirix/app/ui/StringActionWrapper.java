/*
 * Pairs a string with one MutableState so that an event with no arguments can hand both to a
 * search field, help section or suggestion draft helper. Kind picks which one; any value outside 0
 * and 1 reaches updateDraft.
 */
package ru.welvirix.app.ui;

import kotlin.jvm.functions.Function0;

public final class StringActionWrapper implements Function0 {
    // Selects which merged lambda body runs.
    public final int kind;
    public final String text;
    public final androidx.compose.runtime.MutableState state;

    public StringActionWrapper(String text, androidx.compose.runtime.MutableState state, int kind) {
        this.kind = kind;
        this.text = text;
        this.state = state;
    }

    @Override // Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return BuyerScreensKt.searchFieldAction(this.text, this.state);
            case 1:
                return HelpScreenKt.selectSection(this.text, this.state);
            default:
                return SuggestionScreenKt.updateDraft(this.text, this.state);
        }
    }
}

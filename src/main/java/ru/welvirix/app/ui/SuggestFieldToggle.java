package ru.welvirix.app.ui;

import kotlin.jvm.functions.Function1;

/**
 * Captures the enabled flag and state. The single argument is cast to androidx.compose.ui.focus.FocusState on every call.
 */
public final class SuggestFieldToggle implements Function1 {
    public final boolean enabled;
    public final androidx.compose.runtime.MutableState state;

    public SuggestFieldToggle(androidx.compose.runtime.MutableState state, boolean enabled) {
        this.enabled = enabled;
        this.state = state;
    }

    @Override // Function1
    public final Object invoke(Object arg) {
        return SuggestFieldKt.onSuggestFieldFocusChanged(this.enabled, this.state, (androidx.compose.ui.focus.FocusState) arg);
    }
}

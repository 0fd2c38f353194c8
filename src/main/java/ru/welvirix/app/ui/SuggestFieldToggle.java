package ru.welvirix.app.ui;

import kotlin.jvm.functions.Function1;

/**
 * Captures the enabled flag and state. The single argument is cast to L0.s_2 on every call.
 */
public final class SuggestFieldToggle implements Function1 {
    public final boolean enabled;
    public final u0.V_2 state;

    public SuggestFieldToggle(u0.V_2 state, boolean enabled) {
        this.enabled = enabled;
        this.state = state;
    }

    @Override // Function1
    public final Object invoke(Object arg) {
        return SuggestFieldKt.onSuggestFieldStateChanged(this.enabled, this.state, (L0.s_2) arg);
    }
}

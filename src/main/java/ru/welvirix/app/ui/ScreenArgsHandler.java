/*
 * Defers a composable call until a Composer and Integer flags arrive. Kind 0 renders the help
 * screen, and any other kind renders the hours editor. Both receive the stored Function0 and a
 * callback held as a bare Function, which is narrowed by kind.
 */
package ru.welvirix.app.ui;

import androidx.compose.runtime.Composer;

import kotlin.Function;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ScreenArgsHandler implements Function2 {
    // Selects which merged lambda body runs.
    public final int kind;
    public final Function0 action;
    public final Function callback;
    public final int changed;
    public final int defaults;

    /**
     * The callback must be a Function0 for kind 0 and a Function1 otherwise. A mismatch compiles
     * but throws ClassCastException on invoke.
     */
    public ScreenArgsHandler(Function0 action, Function callback, int changed, int defaults, int kind) {
        this.kind = kind;
        this.action = action;
        this.callback = callback;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override // Function2
    public final Object invoke(Object composer, Object flags) {
        switch (this.kind) {
            case 0:
                return HelpScreenKt.renderHelpScreen(this.action, (Function0) this.callback, this.changed, this.defaults, (Composer) composer, (Integer) flags);
            default:
                return YardScreensKt.hoursEditor(this.action, (Function1) this.callback, this.changed, this.defaults, (Composer) composer, (Integer) flags);
        }
    }
}

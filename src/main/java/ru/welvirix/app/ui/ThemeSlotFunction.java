/*
 * Wraps a content slot so it can be composed later from a Composer and Integer flags. Kind 0
 * composes it inside screenBgComposable, and any other kind inside donorThemeComposable. content
 * and changed pass through unchanged.
 */
package ru.welvirix.app.ui;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

public final class ThemeSlotFunction implements Function2 {
    // Selects which merged lambda body runs.
    public final int kind;
    public final Function2 content;
    public final int changed;

    public ThemeSlotFunction(Function2 content, int changed, int kind) {
        this.kind = kind;
        this.content = content;
        this.changed = changed;
    }

    @Override // Function2
    public final Object invoke(Object composer, Object flags) {
        switch (this.kind) {
            case 0:
                return ThemeKt.screenBgComposable(this.content, this.changed, (Composer) composer, (Integer) flags);
            default:
                return ThemeKt.donorThemeComposable(this.content, this.changed, (Composer) composer, (Integer) flags);
        }
    }
}

/*
 * Stores a part list, a Modifier and two int words so a part card list or strip can be composed
 * later from a Composer and an Integer flag word. Kind 0 gives the list; any other kind gives the
 * strip.
 */
package ru.welvirix.app.ui;

import java.util.List;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

public final class PartCardCallback implements Function2 {
    // Selects which merged lambda body runs.
    public final int kind;
    public final List items;
    public final androidx.compose.ui.Modifier modifier;
    public final int changed;
    public final int defaults;

    /**
     * changed and defaults pass through untouched to whichever PartCardKt function runs.
     */
    public PartCardCallback(List items, androidx.compose.ui.Modifier modifier, int changed, int defaults, int kind) {
        this.kind = kind;
        this.items = items;
        this.modifier = modifier;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override // Function2
    public final Object invoke(Object composer, Object flags) {
        switch (this.kind) {
            case 0:
                return PartCardKt.partCardList(this.items, this.modifier, this.changed, this.defaults, (Composer) composer, (Integer) flags);
            default:
                return PartCardKt.partCardStrip(this.items, this.modifier, this.changed, this.defaults, (Composer) composer, (Integer) flags);
        }
    }
}

/*
 * Carries a list and its callbacks into a composable that runs later with a Composer and an
 * Integer flag word. The constructor used fixes kind, which decides whether purchasesList or
 * savedList runs.
 */
package ru.welvirix.app.ui;

import java.util.List;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class BuyerListSlot implements Function2 {
    // Selects which merged lambda body runs.
    public final int kind;
    public final List items;
    public final Object extra;
    public final Function0 action;
    public final int changed;

    /**
     * Sets kind 1 and keeps the second list in extra, which savedList later receives after a cast
     * back to List.
     */
    public BuyerListSlot(List items, List others, Function0 action, int changed) {
        this.kind = 1;
        this.items = items;
        this.extra = others;
        this.action = action;
        this.changed = changed;
    }

    /**
     * Sets kind 0 and keeps content in extra, cast back to Function2 for purchasesList. The two
     * constructors are told apart only by their argument types.
     */
    public BuyerListSlot(List items, Function0 action, Function2 content, int changed) {
        this.kind = 0;
        this.items = items;
        this.action = action;
        this.extra = content;
        this.changed = changed;
    }

    @Override // Function2
    public final Object invoke(Object composer, Object flags) {
        switch (this.kind) {
            case 0:
                // flags must be an Integer, or the cast throws ClassCastException before any list
                // code runs.
                return BuyerScreensKt.purchasesList(this.items, this.action, (Function2) this.extra, this.changed, (Composer) composer, (Integer) flags);
            default:
                return BuyerScreensKt.savedList(this.items, (List) this.extra, this.action, this.changed, (Composer) composer, (Integer) flags);
        }
    }
}

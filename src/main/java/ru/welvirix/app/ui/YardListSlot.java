/*
 * Defers composing a list of items with an item callback until a Composer and Integer flags are
 * supplied. Kind 0 runs myRequestsList, and any other kind runs yardItemsList.
 */
package ru.welvirix.app.ui;

import java.util.List;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class YardListSlot implements Function2 {
    // Selects which merged lambda body runs.
    public final int kind;
    public final List items;
    public final Function1 onItem;
    public final int changed;

    /**
     * Parameter order is changed, kind, items, onItem, which differs from the field order.
     */
    public YardListSlot(int changed, int kind, List items, Function1 onItem) {
        this.kind = kind;
        this.items = items;
        this.onItem = onItem;
        this.changed = changed;
    }

    @Override // Function2
    public final Object invoke(Object composer, Object flags) {
        switch (this.kind) {
            case 0:
                return BuyerScreensKt.myRequestsList(this.items, this.onItem, this.changed, (Composer) composer, (Integer) flags);
            default:
                return YardScreensKt.yardItemsList(this.items, this.onItem, this.changed, (Composer) composer, (Integer) flags);
        }
    }
}

/*
 * Binds one Function1 to one PartDto so a tap with no arguments can run either the click action or
 * the favourite action for that part. The same callback goes to both helpers.
 */
package ru.welvirix.app.ui;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.welvirix.app.data.PartDto;

public final class PartGridItemAction implements Function0 {
    // Selects which merged lambda body runs.
    public final int kind;
    public final Function1 onPart;
    public final PartDto part;

    public PartGridItemAction(Function1 onPart, PartDto part, int kind) {
        this.kind = kind;
        this.onPart = onPart;
        this.part = part;
    }

    @Override // Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return PartGridActions.partClickAction(this.onPart, this.part);
            default:
                // Any kind other than 0 reaches the favourite action.
                return PartGridActions.partFavoriteAction(this.onPart, this.part);
        }
    }
}

/*
 * Holds a six-argument handler and four strings so a yard filter option can be wired with no
 * arguments. On invoke, kind picks which BuyerScreensKt helper receives the handler and the same
 * four strings. The helpers cover all statuses, cheap first, new first, in stock, all makes and
 * reserved.
 */
package ru.welvirix.app.ui;

import kotlin.jvm.functions.Function0;

public final class BuyerStringsAction implements Function0 {
    // Selects which merged lambda body runs.
    public final int kind;
    public final kotlin.jvm.functions.Function6 handler;
    public final String first;
    public final String second;
    public final String third;
    public final String fourth;

    /**
     * kind is the last parameter but is assigned first. The strings are stored in argument order,
     * so first to fourth keep the caller's order unchanged.
     */
    public BuyerStringsAction(kotlin.jvm.functions.Function6 handler, String first, String second, String third, String fourth, int kind) {
        this.kind = kind;
        this.handler = handler;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override // Function0
    public final Object invoke() {
        // The four strings share one type and are passed by position, so swapping them at
        // construction still compiles. Kind 5 and above reach publicYardReserved.
        switch (this.kind) {
            case 0:
                // Every case passes identical arguments; only the helper called differs.
                return BuyerScreensKt.publicYardAllStatuses(this.handler, this.first, this.second, this.third, this.fourth);
            case 1:
                return BuyerScreensKt.publicYardCheapFirst(this.handler, this.first, this.second, this.third, this.fourth);
            case 2:
                return BuyerScreensKt.publicYardNewFirst(this.handler, this.first, this.second, this.third, this.fourth);
            case 3:
                return BuyerScreensKt.publicYardInStock(this.handler, this.first, this.second, this.third, this.fourth);
            case 4:
                return BuyerScreensKt.publicYardAllMakes(this.handler, this.first, this.second, this.third, this.fourth);
            default:
                return BuyerScreensKt.publicYardReserved(this.handler, this.first, this.second, this.third, this.fourth);
        }
    }
}

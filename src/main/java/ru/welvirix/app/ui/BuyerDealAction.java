/*
 * Binds a deal callback to one BuyerDealDto so that an event with no arguments can accept, decline
 * or rate that deal. Kind picks the helper, and its result is returned as is.
 */
package ru.welvirix.app.ui;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import ru.welvirix.app.data.BuyerDealDto;

public final class BuyerDealAction implements Function0 {
    // Selects which merged lambda body runs.
    public final int kind;
    public final Function2 onDeal;
    public final BuyerDealDto deal;

    /**
     * Parameter order differs from field order: kind is the last parameter here.
     */
    public BuyerDealAction(Function2 onDeal, BuyerDealDto deal, int kind) {
        this.kind = kind;
        this.onDeal = onDeal;
        this.deal = deal;
    }

    @Override // Function0
    public final Object invoke() {
        // Values other than 0 and 1 go to rateDealAction.
        switch (this.kind) {
            case 0:
                return BuyerScreensKt.acceptDealAction(this.onDeal, this.deal);
            case 1:
                return BuyerScreensKt.declineDealAction(this.onDeal, this.deal);
            default:
                return BuyerScreensKt.rateDealAction(this.onDeal, this.deal);
        }
    }
}

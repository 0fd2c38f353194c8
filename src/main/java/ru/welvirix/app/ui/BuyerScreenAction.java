/*
 * Pairs a target and a value, both held as Object, so a click with no arguments can open a request
 * review, a yard or a top yard, toggle a help item, send an email or pick a city. Kind decides
 * both which helper runs and which types the two fields are cast back to. An object built with
 * mismatched values for its kind therefore fails with ClassCastException only when invoked.
 */
package ru.welvirix.app.ui;

import android.content.Context;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.welvirix.app.data.BuyerRequestDto;
import ru.welvirix.app.data.CityDto;
import ru.welvirix.app.data.StockMakeDto;
import ru.welvirix.app.data.TopYardDto;
import ru.welvirix.app.data.YardListDto;

public final class BuyerScreenAction implements Function0 {
    // Selects which merged lambda body runs.
    public final int kind;
    public final Object target;
    public final Object value;

    /**
     * Constructor order is target, kind, value.
     */
    public BuyerScreenAction(Object target, int kind, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override // Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return BuyerScreensKt.requestReviewAction((Function1) this.target, (BuyerRequestDto) this.value);
            case 1:
                return BuyerScreensKt.publicYardStockName((StockMakeDto) this.target, (String) this.value);
            case 2:
                return BuyerScreensKt.yardListItem((Function1) this.target, (YardListDto) this.value);
            case 3:
                return BuyerScreensKt.topYardItem((Function1) this.target, (TopYardDto) this.value);
            case 4:
                return HelpScreenKt.toggleHelpItem((HelpItem) this.target, (androidx.compose.runtime.MutableState) this.value);
            case 5:
                return HelpScreenKt.sendEmail((Context) this.target, (String) this.value);
            default:
                // Kind 6, and any unlisted value, picks a city through YardScreensKt.
                return YardScreensKt.cityPicked((Function1) this.target, (CityDto) this.value);
        }
    }
}

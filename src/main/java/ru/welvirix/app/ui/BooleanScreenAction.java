/*
 * Wraps one boolean as a no-argument Kotlin function. On call it forwards the boolean to one of
 * five helpers in BuyerScreensKt or YardScreensKt, chosen by kind, and returns that helper's
 * result unchanged.
 */
package ru.welvirix.app.ui;

import kotlin.jvm.functions.Function0;

public final class BooleanScreenAction implements Function0 {
    // Selects which merged lambda body runs.
    public final int kind;
    public final boolean value;

    public BooleanScreenAction(int kind, boolean value) {
        this.kind = kind;
        this.value = value;
    }

    @Override // Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return BuyerScreensKt.buyerPasswordShownState(this.value);
            case 1:
                return BuyerScreensKt.buyerToggleState(this.value);
            case 2:
                return YardScreensKt.loginToggle(this.value);
            case 3:
                return YardScreensKt.yardProfileEditCityState(this.value);
            default:
                // Kind 4, and any value outside 0 to 3, reaches registerFlagState.
                return YardScreensKt.registerFlagState(this.value);
        }
    }
}

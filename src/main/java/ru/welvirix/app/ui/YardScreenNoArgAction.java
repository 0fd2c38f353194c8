/*
 * Gives screens a no-argument function for any of many YardScreensKt helpers without holding other
 * data. The kind alone picks an hours editor, yard profile, registration, inventory or part editor
 * helper, and that helper's result is returned unchanged. Since nothing else is captured, two
 * instances with the same kind behave identically.
 */
package ru.welvirix.app.ui;

import kotlin.jvm.functions.Function0;

public final class YardScreenNoArgAction implements Function0 {
    // Selects which merged lambda body runs.
    public final int kind;

    /**
     * Any int is accepted with no range check, so an out-of-range kind only shows up as a call to
     * partEditorMoreState.
     */
    public YardScreenNoArgAction(int kind) {
        this.kind = kind;
    }

    @Override // Function0
    public final Object invoke() {
        // Kinds 0 to 19 each map to one callback. Every other value, including negatives and 20 or
        // more, runs partEditorMoreState. Kind is a bare int, so renumbering these cases silently
        // changes which callback each construction site gets.
        switch (this.kind) {
            case 0:
                return YardScreensKt.hoursEditorNoOpAction();
            case 1:
                return YardScreensKt.hoursEditorHintState();
            case 2:
                return YardScreensKt.yardProfileCodeState();
            case 3:
                return YardScreensKt.yardProfileCodeSentState();
            case 4:
                return YardScreensKt.yardProfileConfirmLogoutState();
            case 5:
                return YardScreensKt.yardProfileCodeErrorState();
            case 6:
                return YardScreensKt.yardProfileSendsState();
            case 7:
                return YardScreensKt.yardProfileDetectingState();
            case 8:
                return YardScreensKt.yardProfileCheckedCodeState();
            case 9:
                return YardScreensKt.yardProfileNoOpAction();
            // Kinds 10 to 16 cover the registration fields in this order: email, login, password,
            // yard name, city, address, contact phone.
            case 10:
                return YardScreensKt.registerEmailState();
            case 11:
                return YardScreensKt.registerLoginState();
            case 12:
                return YardScreensKt.registerPasswordState();
            case 13:
                return YardScreensKt.registerYardNameState();
            case 14:
                return YardScreensKt.registerCityState();
            case 15:
                return YardScreensKt.registerAddressState();
            case 16:
                return YardScreensKt.registerContactPhoneState();
            case 17:
                // Kinds 17 to 19 belong to the inventory screen.
                return YardScreensKt.inventoryFilterState();
            case 18:
                return YardScreensKt.inventoryExpandedState();
            case 19:
                return YardScreensKt.inventoryOnlyActiveState();
            default:
                return YardScreensKt.partEditorMoreState();
        }
    }
}

package ru.welvirix.app.ui;

import kotlin.jvm.functions.Function0;

/**
 * Holds nothing but kind, so the no-argument yard callbacks differ only by this number.
 */
public final class YardScreenNoArgAction implements Function0 {
    // Selects which merged lambda body runs.
    public final int kind;

    public YardScreenNoArgAction(int kind) {
        this.kind = kind;
    }

    @Override // Function0
    public final Object invoke() {
        // Kinds 0 to 19 each map to one callback. Every other value, including negatives and 20 or
        // more, runs partEditorPanel. Kind is a bare int, so renumbering these cases silently
        // changes which callback each construction site gets.
        switch (this.kind) {
            case 0:
                return YardScreensKt.hoursEditorNoOpAction();
            case 1:
                return YardScreensKt.hoursEditorPanel();
            case 2:
                return YardScreensKt.yardProfileTitle();
            case 3:
                return YardScreensKt.yardProfileAction2();
            case 4:
                return YardScreensKt.yardProfileButton();
            case 5:
                return YardScreensKt.yardProfileFooter();
            case 6:
                return YardScreensKt.yardProfileAction();
            case 7:
                return YardScreensKt.yardProfileSection();
            case 8:
                return YardScreensKt.yardProfileHeader();
            case 9:
                return YardScreensKt.yardProfileNoOpAction();
            case 10:
                return YardScreensKt.registerHeader();
            case 11:
                return YardScreensKt.registerFormHeader();
            case 12:
                return YardScreensKt.registerSection();
            case 13:
                return YardScreensKt.registerFieldState();
            case 14:
                return YardScreensKt.registerFooter();
            case 15:
                return YardScreensKt.registerState();
            case 16:
                return YardScreensKt.registerHint();
            case 17:
                return YardScreensKt.inventoryHeader();
            case 18:
                return YardScreensKt.inventoryAction();
            case 19:
                return YardScreensKt.inventoryState();
            default:
                return YardScreensKt.partEditorPanel();
        }
    }
}

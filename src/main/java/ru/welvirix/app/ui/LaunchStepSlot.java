package ru.welvirix.app.ui;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

/**
 * Item is a LaunchStep for kinds 0 and 1 and an model.PartStatus for any other kind.
 */
public final class LaunchStepSlot implements Function2 {
    // Selects which merged lambda body runs.
    public final int kind;
    public final Object item;
    public final int changed;

    /**
     * Unlike most sibling classes, changed and kind come before item here.
     */
    public LaunchStepSlot(int changed, int kind, Object item) {
        this.kind = kind;
        this.item = item;
        this.changed = changed;
    }

    @Override // Function2
    public final Object invoke(Object composer, Object flags) {
        switch (this.kind) {
            case 0:
                return YardScreensKt.launchRow((LaunchStep) this.item, this.changed, (Composer) composer, (Integer) flags);
            case 1:
                return YardScreensKt.launchChip((LaunchStep) this.item, this.changed, (Composer) composer, (Integer) flags);
            default:
                return PartCardKt.partCardBadge((model.PartStatus) this.item, this.changed, (Composer) composer, (Integer) flags);
        }
    }
}

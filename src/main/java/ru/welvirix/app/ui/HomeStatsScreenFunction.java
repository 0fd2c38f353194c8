package ru.welvirix.app.ui;

import java.util.List;

import androidx.compose.runtime.Composer;

import kotlin.Function;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import ru.welvirix.app.data.HomeStatsDto;

/**
 * The types of value, action and extra depend on kind. Kind 0 expects a HomeStatsDto and two
 * Function0s. Kind 1 expects a String, a Function0 and a androidx.compose.ui.Modifier. Other kinds expect a List and two
 * Function1s.
 */
public final class HomeStatsScreenFunction implements Function2 {
    // Selects which merged lambda body runs.
    public final int kind;
    public final String title;
    public final Object value;
    public final Function action;
    public final Object extra;
    public final int changed;

    public HomeStatsScreenFunction(String title, Object value, Function action, Object extra, int changed, int kind) {
        this.kind = kind;
        this.title = title;
        this.value = value;
        this.action = action;
        this.extra = extra;
        this.changed = changed;
    }

    @Override // Function2
    public final Object invoke(Object composer, Object flags) {
        // A mismatch between kind and the captured types surfaces only here, as a
        // ClassCastException when invoke is called.
        switch (this.kind) {
            case 0:
                return BuyerScreensKt.homeStatGridItem(this.title, (HomeStatsDto) this.value, (Function0) this.action, (Function0) this.extra, this.changed, (Composer) composer, (Integer) flags);
            case 1:
                return BuyerScreensKt.homeStatTile(this.title, (String) this.value, (Function0) this.action, (androidx.compose.ui.Modifier) this.extra, this.changed, (Composer) composer, (Integer) flags);
            default:
                return YardScreensKt.cityPicker(this.title, (List) this.value, (Function1) this.action, (Function1) this.extra, this.changed, (Composer) composer, (Integer) flags);
        }
    }
}

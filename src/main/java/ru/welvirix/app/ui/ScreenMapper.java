package ru.welvirix.app.ui;

import java.util.List;

import kotlin.jvm.functions.Function1;

import ru.welvirix.app.data.PartDto;

/**
 * Holds nothing but kind; the target gets everything else from the argument. Its expected type
 * varies by kind: String, PartDto, kotlinx.serialization.json.JsonBuilder, androidx.compose.ui.graphics.drawscope.DrawScope or List.
 */
public final class ScreenMapper implements Function1 {
    // Selects which merged lambda body runs.
    public final int kind;

    public ScreenMapper(int kind) {
        this.kind = kind;
    }

    @Override // Function1
    public final Object invoke(Object arg) {
        // Kinds 6 and 7 both take a androidx.compose.ui.graphics.drawscope.DrawScope. Every value from 10 up, and any negative, reaches
        // filterPhone.
        switch (this.kind) {
            case 0:
                return BuyerScreensKt.searchQueryAction((String) arg);
            case 1:
                return BuyerScreensKt.partKey((PartDto) arg);
            case 2:
                return BuyerScreensKt.buyerProfileNameAction((String) arg);
            case 3:
                return BuyerScreensKt.detailScreenLabel((String) arg);
            case 4:
                return BuyerScreensKt.slugFromLink((String) arg);
            case 5:
                return HelpScreenKt.configureJson((kotlinx.serialization.json.JsonBuilder) arg);
            case 6:
                return ThemeKt.drawHazardStripes((androidx.compose.ui.graphics.drawscope.DrawScope) arg);
            case 7:
                return ThemeKt.drawPageBackdrop((androidx.compose.ui.graphics.drawscope.DrawScope) arg);
            case 8:
                return YardScreensKt.firstHoursProblem((List) arg);
            case 9:
                return YardScreensKt.filterYardName((String) arg);
            default:
                return YardScreensKt.filterPhone((String) arg);
        }
    }
}

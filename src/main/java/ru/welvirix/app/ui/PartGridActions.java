package ru.welvirix.app.ui;

import kotlin.jvm.functions.Function1;

import ru.welvirix.app.data.PartDto;

/**
 * The item actions of PartGrid (PartCardKt.kt): PartGridItemAction binds one part to one of
 * them. Both hand the part to the given callback.
 */
public final class PartGridActions {
    private PartGridActions() {
    }

    /** A tap on the card opens the part. */
    public static Object partClickAction(Function1 onPart, PartDto part) {
        return onPart.invoke(part);
    }

    /** The heart on the card toggles the favourite. */
    public static Object partFavoriteAction(Function1 onPart, PartDto part) {
        return onPart.invoke(part);
    }
}

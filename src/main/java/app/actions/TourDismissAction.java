/*
 * Either ends a tour or starts the camera, chosen by which constructor built it. Selector 0
 * records the tour as seen for tourFlag in the app's token store and hides it through
 * writeTourVisible. Selector 1 passes the flag, the stored action and the state to
 * YardScreensKt.startCamera. The payload field holds the DonorApp in the first case and the action
 * in the second.
 */
package app.actions;

import ru.welvirix.app.DonorApp;
import ru.welvirix.app.ui.YardScreensKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import androidx.compose.runtime.MutableState;

public final class TourDismissAction implements Function0 {

    @Override
    public final Object invoke() {
        switch (selector) {
            case 0:
                ((DonorApp) payload).getTokenStore().setTourSeen(tourFlag, true);
                AppContent.writeTourVisible(visibleState, false);
                return Unit.INSTANCE;
            default:
                boolean flag = tourFlag;
                Function0 action = (Function0) payload;
                MutableState state = visibleState;
                // Returns whatever startCamera returns rather than Unit.
                return YardScreensKt.startCamera(flag, action, state);
        }
    }

    public final int selector;
    public final Object payload;
    public final MutableState visibleState;
    public final boolean tourFlag;

    public TourDismissAction(DonorApp donorApp, boolean tourFlag, MutableState visibleState) {
        this.selector = 0;
        this.payload = donorApp;
        this.tourFlag = tourFlag;
        this.visibleState = visibleState;
    }

    public TourDismissAction(boolean tourFlag, Function0 payload, MutableState visibleState) {
        this.selector = 1;
        this.tourFlag = tourFlag;
        this.payload = payload;
        this.visibleState = visibleState;
    }
}

/*
 * Opens the system gallery for an image and arranges for the picked JPEG to be handled by a fresh
 * PhotoCacheWriter. Mode 0 marks the photo kind as "logo" and gives the writer 0. Any other mode
 * marks it "avatar" and gives the writer 1. The writer is stored on the activity's onGalleryJpeg
 * field before the gallery launches, so it is already in place when a result comes back.
 */
package app.actions;

import android.content.Context;

import ru.welvirix.app.DonorApp;
import ru.welvirix.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;
import androidx.compose.runtime.MutableState;

public final class PickImageAction implements Function0 {

    @Override
    public final Object invoke() {
        PhotoCacheWriter photoCacheWriter;
        switch (mode) {
            case 0:
                photoKindState.setValue("logo");
                photoCacheWriter = new PhotoCacheWriter(0,
                        context, scope, app,
                        uploadingState, uploadErrorState, uploadProgressState, photoKindState);
                // A later call overwrites the writer set by an earlier one, because the activity
                // holds a single onGalleryJpeg field.
                activity.onGalleryJpeg = photoCacheWriter;
                activity.gallery.launch("image/*");
                return Unit.INSTANCE;

            default:
                photoKindState.setValue("avatar");
                photoCacheWriter = new PhotoCacheWriter(1,
                        context, scope, app,
                        uploadingState, uploadErrorState, uploadProgressState, photoKindState);
                activity.onGalleryJpeg = photoCacheWriter;
                activity.gallery.launch("image/*");
                return Unit.INSTANCE;
        }
    }

    public final int mode;
    public final CoroutineScope scope;
    public final Context context;
    public final DonorApp app;
    public final MutableState uploadingState;
    public final MutableState uploadErrorState;
    public final MutableState uploadProgressState;
    public final MutableState photoKindState;
    public final MainActivity activity;

    public PickImageAction(MainActivity activity, MutableState photoKindState, Context context, CoroutineScope scope, DonorApp app, MutableState uploadingState, MutableState uploadErrorState, MutableState uploadProgressState, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.photoKindState = photoKindState;
        this.context = context;
        this.scope = scope;
        this.app = app;
        this.uploadingState = uploadingState;
        this.uploadErrorState = uploadErrorState;
        this.uploadProgressState = uploadProgressState;
    }
}

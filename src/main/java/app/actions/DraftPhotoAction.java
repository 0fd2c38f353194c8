/*
 * Backs two draft-part actions with one callback type. Selector 0, from the constructor taking a
 * Context and an ImagePicker, captures a photo into a new JPEG file under the app's files
 * directory. It routes the outcome through a DispatchCallback that holds a PhotoPickedLambda for
 * the saved file and a SetValueCallback on the sixth form state. Selector 1, from the constructor
 * taking two more MutableState values, reads the current part's yard slug. When the slug is not
 * blank, it opens that yard's page through AppContent.openYardPage with the six form states.
 */
package app.actions;

import android.content.Context;
import androidx.camera.core.ImageCapture;
import androidx.core.content.ContextCompat;

import java.io.File;

import app.dispatch.DispatchCallback;
import app.dispatch.ImagePicker;
import ru.welvirix.app.DonorApp;
import ru.welvirix.app.data.PartDto;
import ru.welvirix.app.data.YardBrief;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;
import androidx.compose.runtime.MutableState;

public final class DraftPhotoAction implements Function0 {

    @Override
    public final Object invoke() {
        // The objects held in contextOrState and pickerOrState depend on the selector. With
        // selector 0 they are the Context and the ImagePicker, otherwise two MutableState states. The casts
        // below rely on the constructor that was used.
        switch (selector) {
            case 0:
                // The lambda and the callback are built fresh on each call, so each capture gets
                // its own handler objects tied to its own file.
                PhotoPickedLambda photoPickedLambda = new PhotoPickedLambda(app, partState, firstFormState, secondFormState, scope, thirdFormState, fourthFormState, fifthFormState, sixthFormState);
                SetValueCallback setValueCallback = new SetValueCallback(sixthFormState, 2);
                Context context = (Context) contextOrState;
                ImagePicker imagePicker = (ImagePicker) pickerOrState;
                File filesDir = context.getFilesDir();
                // The file name is "draft-", then the current millisecond count, then ".jpg".
                String fileName = "draft-" + System.currentTimeMillis() + ".jpg";
                File file = new File(filesDir, fileName);
                // The main executor from the context runs the capture callback on the main thread,
                // so the handlers can write Compose state directly.
                imagePicker.takePicture(new ImageCapture.OutputFileOptions.Builder(file).build(), ContextCompat.getMainExecutor(context), new DispatchCallback(photoPickedLambda, file, setValueCallback, 27));
                return Unit.INSTANCE;

            default:
                // A missing part, or a part with no yard, gives a null slug here, which is then
                // folded into "".
                PartDto partDto = (PartDto) partState.getValue();
                YardBrief yard;
                String slug;
                if (partDto != null && (yard = partDto.getYard()) != null) {
                    slug = yard.getSlug();
                } else {
                    slug = null;
                }
                // A null slug becomes "" before the isBlank check, so that check never receives
                // null.
                slug = (slug == null) ? "" : slug;
                // No page opens when the slug is blank.
                if (!kotlin.text.StringsKt.isBlank(slug)) {
                    String defaultValue = "";
                    // Four empty strings and "new" go in fixed places after the slug. The two
                    // extra states are cast back from the Object fields, which works only for
                    // instances built by the MutableState constructor.
                    AppContent.openYardPage(scope, firstFormState, secondFormState, thirdFormState, fourthFormState, fifthFormState, sixthFormState,
                            (MutableState) contextOrState, app, (MutableState) pickerOrState, slug, defaultValue,
                            defaultValue, defaultValue, defaultValue, "new", 1);
                }
                return Unit.INSTANCE;
        }
    }

    public final int selector;
    public final CoroutineScope scope;
    public final MutableState firstFormState;
    public final MutableState secondFormState;
    public final MutableState thirdFormState;
    public final MutableState fourthFormState;
    public final MutableState fifthFormState;
    public final MutableState sixthFormState;
    public final DonorApp app;
    public final MutableState partState;
    public final Object contextOrState;
    public final Object pickerOrState;

    /**
     * Sets selector 1. contextOrState and pickerOrState must be MutableState here, because the
     * default branch casts them to that type.
     */
    public DraftPhotoAction(DonorApp app, MutableState partState, MutableState firstFormState, MutableState secondFormState, MutableState thirdFormState, MutableState fourthFormState, MutableState fifthFormState, MutableState sixthFormState, MutableState contextOrState, MutableState pickerOrState, CoroutineScope scope) {
        this.selector = 1;
        this.partState = partState;
        this.scope = scope;
        this.firstFormState = firstFormState;
        this.secondFormState = secondFormState;
        this.thirdFormState = thirdFormState;
        this.fourthFormState = fourthFormState;
        this.fifthFormState = fifthFormState;
        this.sixthFormState = sixthFormState;
        this.contextOrState = contextOrState;
        this.app = app;
        this.pickerOrState = pickerOrState;
    }

    /**
     * Sets selector 0. The Context supplies both the files directory and the main executor for the
     * capture.
     */
    public DraftPhotoAction(Context context, ImagePicker imagePicker, DonorApp app, MutableState partState, MutableState firstFormState, MutableState secondFormState, CoroutineScope scope, MutableState thirdFormState, MutableState fourthFormState, MutableState fifthFormState, MutableState sixthFormState) {
        this.selector = 0;
        this.contextOrState = context;
        this.pickerOrState = imagePicker;
        this.app = app;
        this.partState = partState;
        this.firstFormState = firstFormState;
        this.secondFormState = secondFormState;
        this.scope = scope;
        this.thirdFormState = thirdFormState;
        this.fourthFormState = fourthFormState;
        this.fifthFormState = fifthFormState;
        this.sixthFormState = sixthFormState;
    }
}

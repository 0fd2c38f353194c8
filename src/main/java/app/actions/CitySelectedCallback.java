package app.actions;

import ru.welvirix.app.DonorApp;
import ru.welvirix.app.data.CityDto;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CoroutineScope;
import androidx.compose.runtime.MutableState;

public final class CitySelectedCallback implements Function1 {

    @Override
    public final Object invoke(Object selectedCity) {
        CityDto cityDto = (CityDto) selectedCity;
        // With no city, or a city without a slug, slugState gets "".
        String city = "";

        if (cityDto != null) {
            city = cityDto.getSlug();
            if (city == null) {
                city = "";
            }
        }
        slugState.setValue(city);

        // "Вся Россия" is the label used when there is no city or the city has no name.
        String newName = (cityDto == null) ? "Вся Россия" : cityDto.getName();
        if (newName == null) {
            newName = "Вся Россия";
        }
        nameState.setValue(newName);

        // The slug, name and flag are all written before the save, so the save sees the new slug
        // through slugState, which is passed to it.
        flagState.setValue(false);
        // slugState sits among the form states passed positionally, between sixthFormState and
        // app. Keep this argument order in step with saveDraftFormWithDefaults.
        AppContent.saveDraftFormWithDefaults(
                scope, firstFormState, secondFormState, thirdFormState, fourthFormState,
                fifthFormState, sixthFormState, slugState, app, seventhFormState, eighthFormState, null, null, 129024
        );
        return Unit.INSTANCE;
    }

    public final MutableState slugState;
    public final MutableState nameState;
    public final MutableState flagState;
    public final CoroutineScope scope;
    public final MutableState firstFormState;
    public final MutableState secondFormState;
    public final MutableState thirdFormState;
    public final MutableState fourthFormState;
    public final MutableState fifthFormState;
    public final MutableState sixthFormState;
    public final DonorApp app;
    public final MutableState seventhFormState;
    public final MutableState eighthFormState;

    /**
     * The first three arguments are slug, name and flag. The scope comes fourth, ahead of the six
     * form states.
     */
    public CitySelectedCallback(MutableState mutableState, MutableState mutableState2, MutableState mutableState3, CoroutineScope coroutineScope, MutableState mutableState4, MutableState mutableState5, MutableState mutableState6, MutableState mutableState7, MutableState mutableState8, MutableState mutableState9, DonorApp donorApp, MutableState mutableState10, MutableState mutableState11) {
        this.slugState = mutableState;
        this.nameState = mutableState2;
        this.flagState = mutableState3;
        this.scope = coroutineScope;
        this.firstFormState = mutableState4;
        this.secondFormState = mutableState5;
        this.thirdFormState = mutableState6;
        this.fourthFormState = mutableState7;
        this.fifthFormState = mutableState8;
        this.sixthFormState = mutableState9;
        this.app = donorApp;
        this.seventhFormState = mutableState10;
        this.eighthFormState = mutableState11;
    }
}

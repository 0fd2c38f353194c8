package app.actions;

import ru.welvirix.app.DonorApp;
import ru.welvirix.app.data.CityDto;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CoroutineScope;
import u0.V_2;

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

    public final V_2 slugState;
    public final V_2 nameState;
    public final V_2 flagState;
    public final CoroutineScope scope;
    public final V_2 firstFormState;
    public final V_2 secondFormState;
    public final V_2 thirdFormState;
    public final V_2 fourthFormState;
    public final V_2 fifthFormState;
    public final V_2 sixthFormState;
    public final DonorApp app;
    public final V_2 seventhFormState;
    public final V_2 eighthFormState;

    /**
     * The first three arguments are slug, name and flag. The scope comes fourth, ahead of the six
     * form states.
     */
    public CitySelectedCallback(V_2 mutableState, V_2 mutableState2, V_2 mutableState3, CoroutineScope coroutineScope, V_2 mutableState4, V_2 mutableState5, V_2 mutableState6, V_2 mutableState7, V_2 mutableState8, V_2 mutableState9, DonorApp donorApp, V_2 mutableState10, V_2 mutableState11) {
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

/*
 * Shows a dialog that narrows the workout library by program, trainer, style, equipment, duration,
 * difficulty and pace, and posts a FilterEvent on the Otto bus after each change. A previous
 * FilterEvent can be passed in as Gson JSON through the arguments; onCreate restores it, and it is
 * used only to preselect the controls. Three AsyncTasks build the spinner lists off the main
 * thread, and each onPostExecute installs its adapter, restores the saved choice and attaches the
 * listener. doFilter reads every control and stays silent until all three spinners have a selected
 * item. The fragment is registered on the bus between onResume and onPause, so updateWorkoutCount
 * can show the resulting count.
 */
package com.torlavel.challenge.phone.frag;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torlavel.challenge.R;
import com.torlavel.challenge.common.filter.FilterSpinnerAdapterV2;
import com.torlavel.challenge.common.filter.FilterTrackSpinnerAdapter;
import com.torlavel.challenge.common.filter.FilterTuple;
import com.torlavel.challenge.common.model.Track;
import com.torlavel.challenge.common.model.Trainer;
import com.torlavel.challenge.common.otto.AnalyticsEvent;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.FilterEvent;
import com.torlavel.challenge.common.otto.LibraryWorkoutVideosLoadedEvent;
import com.torlavel.challenge.common.utils.Utils;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Fragment that includes all filter data
 */
public class FilterDialogFragment extends DialogFragment implements
        View.OnClickListener, AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener, CompoundButton
                .OnCheckedChangeListener {

    //Views
    private Button mDoneBtn, mClearBrn;
    /**
     * The spinners have no adapter until their tasks finish, so getSelectedItem returns null until
     * then; doFilter relies on that to skip posting.
     */
    private Spinner mTracksSpinner, mTrainerSpinner;
    private Spinner mStyleSpinner;
    private CheckBox mNoRequiredEquipment;
    /**
     * No control value is stored: the text of each group's checked button, lowercased, becomes its
     * filter value, and an unchecked group yields "".
     */
    private RadioGroup mDurationRG, mDifficultyRG, mPaceRG;

    //Adapters
    private FilterTrackSpinnerAdapter mTrackSpinnerAdapter;
    /**
     * The adapters are created in onPostExecute before the spinner's item listener is attached, so
     * onItemSelected never sees a null adapter.
     */
    private FilterSpinnerAdapterV2 mTrainerSpinnerAdapter, mStyleSpinnerAdapter;

    //Prefs
    private SharedPreferences mPrefs;

    //Tasks
    private AsyncTask<Void, Void, Void> mTracksTask, mTrainersTask, mStylesTask;
    /**
     * The filter the dialog was opened with. It is read only to restore selections and is never
     * updated as the user changes controls.
     */
    private FilterEvent mEvent;

    private static final String FILTER_EVENT_KEY = "filter_event_key";
    private TextView mWorkoutCountTV;

    public FilterDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    /**
     * The event is serialized to JSON so it fits in the arguments Bundle and is rebuilt in
     * onCreate, because the required empty constructor cannot carry it.
     */
    public static FilterDialogFragment newInstance(FilterEvent event) {
        FilterDialogFragment frag = new FilterDialogFragment();
        Bundle args = new Bundle();
        args.putString(FILTER_EVENT_KEY, new Gson().toJson(event));
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments mEvent stays null and every control starts in its cleared state.
        if (getArguments() != null && getArguments().containsKey(FILTER_EVENT_KEY)) {
            mEvent = new Gson().fromJson(getArguments().getString(FILTER_EVENT_KEY), FilterEvent.class);
        }
        // Read later by the trainer task on its background thread.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_filter_dialog, container, false);
        mDoneBtn = (Button)view.findViewById(R.id.filter_done_btn);
        mDoneBtn.setOnClickListener(this);
        mClearBrn = (Button)view.findViewById(R.id.filter_clear_btn);
        mClearBrn.setOnClickListener(this);
        mTracksSpinner = (Spinner)view.findViewById(R.id.filter_program_spinner);
        mTrainerSpinner = (Spinner)view.findViewById(R.id.filter_trainer_spinner);
        mStyleSpinner = (Spinner)view.findViewById(R.id.filter_style_spinner);
        mNoRequiredEquipment = (CheckBox)view.findViewById(R.id.filter_checkBox);
        mDurationRG = (RadioGroup)view.findViewById(R.id.duration_rg);
        mDifficultyRG = (RadioGroup)view.findViewById(R.id.difficulty_rg);
        mPaceRG = (RadioGroup)view.findViewById(R.id.pace_rg);
        mWorkoutCountTV = (TextView)view.findViewById(R.id.filter_workout_count_tv);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listeners are attached before the saved state is restored below. The resulting doFilter
        // calls return early because no spinner has an adapter yet.
        mNoRequiredEquipment.setOnCheckedChangeListener(this);
        // Each task's onPostExecute runs on the main thread after this method returns, so the
        // checkbox and radio restoration below always happens first.
        mTracksTask = new GetTracksAsyncTask().execute();
        mTrainersTask = new GetTrainersAsyncTask().execute();
        mStylesTask = new GetStylesAsyncTask().execute();

        mDurationRG.setOnCheckedChangeListener(this);
        mDifficultyRG.setOnCheckedChangeListener(this);
        mPaceRG.setOnCheckedChangeListener(this);

        if(mEvent != null){
            // The box is checked only if the key exists and its value parses as "true". Any other
            // text, such as "yes", leaves it unchecked.
            mNoRequiredEquipment.setChecked(mEvent.getQueryFields().containsKey("equipment_required") && Boolean.valueOf(mEvent.getQueryFields().get("equipment_required")));
            if(mEvent.getQueryFields().containsKey("duration_description")) {
                // Values outside the three cases leave the group with no checked button. The same
                // applies to pace and difficulty below.
                switch (mEvent.getQueryFields().get("duration_description")) {
                    case "short":
                        mDurationRG.check(R.id.duration_short_rb);
                        break;
                    case "medium":
                        mDurationRG.check(R.id.duration_medium_rb);
                        break;
                    case "long":
                        mDurationRG.check(R.id.duration_long_rb);
                        break;
                }
            }
            if(mEvent.getQueryFields().containsKey("pace_description")) {
                switch (mEvent.getQueryFields().get("pace_description")) {
                    case "slow":
                        mPaceRG.check(R.id.pace_slow_rb);
                        break;
                    case "moderate":
                        mPaceRG.check(R.id.pace_moderate_rb);
                        break;
                    case "fast":
                        mPaceRG.check(R.id.pace_fast_rb);
                        break;
                }
            }
            if(mEvent.getQueryFields().containsKey("difficulty_description")) {
                switch (mEvent.getQueryFields().get("difficulty_description")) {
                    case "low":
                        mDifficultyRG.check(R.id.difficulty_low_rb);
                        break;
                    case "medium":
                        mDifficultyRG.check(R.id.difficulty_medium_rb);
                        break;
                    case "high":
                        mDifficultyRG.check(R.id.difficulty_high_rb);
                        break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resize dialog
        android.view.WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        // Wide screens get a fixed 600dp-wide dialog that is as tall as its content. Narrower
        // screens fill the window.
        if(getResources().getBoolean(R.bool.is_wider_than_720_dp)){
            params.width = getResources().getDimensionPixelOffset(R.dimen.dp_600);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        } else {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
        }
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
        // Registered only while resumed, so workout counts are received only while the dialog is
        // visible. onPause undoes this.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancel Async tasks
        if(mTracksTask != null) mTracksTask.cancel(true);
        if(mTrainersTask != null) mTrainersTask.cancel(true);
        if(mStylesTask != null) mStylesTask.cancel(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.filter_done_btn:
                // Done only dismisses the dialog. The filter was already posted on every change.
                getDialog().dismiss();
                break;
            case R.id.filter_clear_btn:
                clearFilters();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        switch (adapterView.getId()){
            case R.id.filter_program_spinner:
                mTrackSpinnerAdapter.setCurrentSelectedPosition(position);
                break;
            case R.id.filter_trainer_spinner:
                mTrainerSpinnerAdapter.setCurrentSelectedPosition(position);
                break;
            case R.id.filter_style_spinner:
                mStyleSpinnerAdapter.setCurrentSelectedPosition(position);
                break;
        }
        FilterTuple tuple = (FilterTuple)adapterView.getItemAtPosition(position);
        Bundle bundle = new Bundle();
        if(position > 0){
            bundle.putString("Filter Name", tuple.getName());
        }
        BusProvider.getInstance().post(new AnalyticsEvent("Filter Selected", AnalyticsEvent.Type.EVENT, bundle));
        doFilter();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {}



    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Any radio change, including a cleared group, refilters at once.
        doFilter();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // The equipment checkbox is the only CompoundButton that gets this listener.
        doFilter();
    }

    /**
     * Each control is reset with its listener detached, followed by one doFilter, so clearing
     * posts a single event instead of one per control.
     */
    private void clearFilters(){
        // Program
        setSpinnerSelectionWithoutCallingListener(mTracksSpinner, 0);
        // Style
        setSpinnerSelectionWithoutCallingListener(mStyleSpinner, 0);
        // Trainer
        setSpinnerSelectionWithoutCallingListener(mTrainerSpinner, 0);
        // Equip
        setCheckedWithoutCallingListener(mNoRequiredEquipment, false);
        // Difficulty
        clearGroupWithoutCallingListener(mDifficultyRG);
        // Duration
        clearGroupWithoutCallingListener(mDurationRG);
        // Pace
        clearGroupWithoutCallingListener(mPaceRG);

        doFilter();
    }

    /**
     * The previous listener is read first and put back after the change, so a spinner still
     * waiting for its adapter keeps having none.
     */
    private void setSpinnerSelectionWithoutCallingListener(Spinner spinner, int index){
        AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        spinner.setOnItemSelectedListener(null);
        spinner.setSelection(index, false);
        spinner.setOnItemSelectedListener(listener);
    }

    private void clearGroupWithoutCallingListener(RadioGroup group){
        group.setOnCheckedChangeListener(null);
        group.clearCheck();
        // this is reattached rather than the previous listener. That is the same object for all
        // three groups.
        group.setOnCheckedChangeListener(this);
    }

    private void setCheckedWithoutCallingListener(CheckBox box, boolean checked){
        box.setOnCheckedChangeListener(null);
        box.setChecked(checked);
        box.setOnCheckedChangeListener(this);
    }

    private void doFilter(){
        // Guards against calls made before onCreateView has found the views.
        if(mTracksSpinner == null || mTrainerSpinner == null || mStyleSpinner == null || mDifficultyRG == null || mDurationRG == null || mPaceRG == null) return;
        FilterTuple program = (FilterTuple)mTracksSpinner.getSelectedItem();
        FilterTuple trainer = (FilterTuple)mTrainerSpinner.getSelectedItem();
        FilterTuple style = (FilterTuple)mStyleSpinner.getSelectedItem();
        // Returns while any spinner lacks an adapter, or when a task found no data and left its
        // list empty. In that case no filter is ever posted.
        if(program == null || trainer == null || style == null) return;
        // Program sends both its name and value. The style value is lowercased, and "" for Any
        // Style stays "".
        BusProvider.getInstance().post(new FilterEvent(
                    program.getName(),
                    program.getValue(),
                    getRadioGroupSelectedValue(mDifficultyRG),
                    getRadioGroupSelectedValue(mDurationRG),
                    trainer.getValue(),
                    getRadioGroupSelectedValue(mPaceRG),
                    style.getValue().toLowerCase(),
                    mNoRequiredEquipment.isChecked()
                )
        );
    }

    /**
     * Builds the program list: two fixed entries, then one entry per track, sorted by name, with
     * "Any Program" (value "-3") inserted at the front. For tracks "Zeta" and "Alpha", the result
     * is Any Program, 365, Alpha, Best of 365, Zeta, because digits sort before letters.
     */
    private class GetTracksAsyncTask extends AsyncTask<Void, Void, Void> {

        List<FilterTuple> list = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {
            List<Track> generalTracks = Utils.INSTANCE.getAllTracks(getActivity());
            if(generalTracks != null && generalTracks.size() > 0){
                list.add(new FilterTuple(R.drawable.filter_program_365, "365", "-1"));
                list.add(new FilterTuple(R.drawable.filter_program_best_of_365, "Best of 365", "-2"));
                for (Track track : generalTracks) {
                    // The track id becomes a string value so it can be matched against the saved
                    // "program_id" query field.
                    list.add(new FilterTuple(track.getImage("library_filter"), track.getTitle(), "" + track.getId()));
                    try {
                        // Glide preloading warms the image cache for the spinner rows. A
                        // RuntimeException here is ignored so one bad image does not abort the
                        // list.
                        Glide.with(getActivity()).load(track.getImage("library_filter")).preload();
                    } catch (RuntimeException ignored){}
                }
                if(list.size() > 0)Collections.sort(list, new Comparator<FilterTuple>() {
                    @Override
                    public int compare(FilterTuple filterTuple, FilterTuple filterTuple1) {
                        return filterTuple.getName().compareTo(filterTuple1.getName());
                    }
                });
                list.add(0, new FilterTuple(-1, " Any Program", "-3"));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mTrackSpinnerAdapter = new FilterTrackSpinnerAdapter(getActivity(), list);
            mTracksSpinner.setAdapter(mTrackSpinnerAdapter);
            // The program is restored only if it is not the Any entry (-3). It is set with the
            // listener detached, and the listener is attached afterwards, so restoring does not
            // post an event.
            if(mEvent != null && mEvent.getQueryFields() != null && mEvent.getQueryFields().containsKey("program_id") && Integer.parseInt(mEvent.getQueryFields().get("program_id")) != -3){
                setSpinnerSelectionWithoutCallingListener(mTracksSpinner, mTrackSpinnerAdapter.getPositionOfItemByValue(mEvent.getQueryFields().get("program_id")));
            }
            mTracksSpinner.setOnItemSelectedListener(FilterDialogFragment.this);
        }
    }

    private class GetTrainersAsyncTask extends AsyncTask<Void, Void, Void> {

        List<FilterTuple> list = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {
            // Loaded from the shared preferences, not from the activity.
            List<Trainer> trainers = Utils.INSTANCE.getFilterableTrainers(mPrefs);
            if(trainers != null && trainers.size() > 0){
                for (Trainer trainer : trainers) {
                    list.add(new FilterTuple(trainer.getPhotoUrl(), trainer.getFirstName(), Integer.toString(trainer.getId())));
                    try {
                        Glide.with(getActivity()).load(trainer.getPhotoUrl()).preload();
                    } catch (RuntimeException ignored){}
                }
                // Any Trainer has an empty value, so the posted trainer is "" when nothing
                // specific is chosen.
                list.add(0, new FilterTuple(-1, "Any Trainer", ""));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mTrainerSpinnerAdapter = new FilterSpinnerAdapterV2(getActivity(), list);
            mTrainerSpinner.setAdapter(mTrainerSpinnerAdapter);
            mTrainerSpinner.setOnItemSelectedListener(FilterDialogFragment.this);
            // Unlike the program, the trainer is restored with plain setSelection after the
            // listener is attached, so restoring it can trigger onItemSelected and a filter post.
            if(mEvent != null && mEvent.getQueryFields().containsKey("trainer_id") && !TextUtils.isEmpty(mEvent.getQueryFields().get("trainer_id"))){
                mTrainerSpinner.setSelection(mTrainerSpinnerAdapter.getPositionOfItemByValue(mEvent.getQueryFields().get("trainer_id")));
            }
        }
    }

    private class GetStylesAsyncTask extends AsyncTask<Void, Void, Void> {

        List<FilterTuple> list = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {
            // Styles come from a HashSet, so the list follows set iteration order and is not
            // sorted, unlike programs.
            HashSet<String> styles = Utils.INSTANCE.getStyles(getContext());
            if(styles != null && styles.size() > 0){
                for (String style : styles) {
                    // The name and value are both the capitalized style. For example, "hiit
                    // cardio" is stored as "Hiit Cardio" and posted by doFilter as "hiit cardio".
                    list.add(new FilterTuple(-1, WordUtils.capitalizeFully(style), WordUtils.capitalizeFully(style)));
                }
                list.add(0, new FilterTuple(-1, "Any Style", ""));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mStyleSpinnerAdapter = new FilterSpinnerAdapterV2(getActivity(), list);
            mStyleSpinner.setAdapter(mStyleSpinnerAdapter);
            mStyleSpinner.setOnItemSelectedListener(FilterDialogFragment.this);
            if(mEvent != null && mEvent.getQueryFields().containsKey("style") && !TextUtils.isEmpty(mEvent.getQueryFields().get("style"))){
                // The saved style is lowercase, so it is capitalized the same way to match the
                // tuple values built above.
                mStyleSpinner.setSelection(mStyleSpinnerAdapter.getPositionOfItemByValue(WordUtils.capitalizeFully(mEvent.getQueryFields().get("style"))));
            }
        }
    }

    /**
     * Otto delivers this event only while the fragment is registered, between onResume and
     * onPause.
     */
    @Subscribe
    public void updateWorkoutCount(LibraryWorkoutVideosLoadedEvent event){
        if(event != null){
            // A count of 42 shows as "42 Workouts".
            mWorkoutCountTV.setText(event.getCount() + " Workouts");
        }
    }

    private String getRadioGroupSelectedValue(RadioGroup radioGroup){
        // An unchecked group reports -1, which fails the > 0 test and yields "". The checked
        // button is then found through the fragment's view and its text lowercased, so a label
        // like "Short" becomes "short", matching the values restored in onActivityCreated.
        return (radioGroup.getCheckedRadioButtonId() > 0 && getView() != null) ? ((RadioButton)getView().findViewById(radioGroup.getCheckedRadioButtonId())).getText().toString().toLowerCase() : "";
    }
}

/*
 * Shows a filter dialog with four spinners: difficulty and length come from fixed lists, while
 * trainers and programs come from background tasks that load data through Utils and preload images
 * with Glide. Each spinner's starting position is read from SharedPreferences under DIFF, TIME,
 * TRAINER or TRACK, and any nonzero position turns on the reset button. The fragment is the
 * selection listener for all four spinners. It drops each spinner's first callback, posts an
 * analytics event for later ones and calls doFilter. The reset button returns every spinner to
 * position 0 with its listener detached, and onDismiss writes all four positions back for the next
 * opening.
 */
package com.torlavel.challenge.phone.frag;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.bumptech.glide.Glide;
import com.torlavel.challenge.R;
import com.torlavel.challenge.common.filter.FilterSpinnerAdapter;
import com.torlavel.challenge.common.filter.FilterTuple;
import com.torlavel.challenge.common.model.Track;
import com.torlavel.challenge.common.model.Trainer;
import com.torlavel.challenge.common.otto.AnalyticsEvent;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.FilterEvent;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.common.view.FilterButtonView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
 * Dialog for filtering by difficulty, length, trainer and program.
 * The selected positions are stored in the shared preferences when the dialog is dismissed.
 */
public class FilterFragment extends DialogFragment implements AdapterView.OnItemSelectedListener {

    private static final String TAG = "FilterFragment";
    /**
     * Preference and saved-state keys. Each holds a spinner position, where 0 is the any entry at
     * the head of every list.
     */
    public static final String DIFF = "FILTER_INDEX_DIFF";
    public static final String TIME = "FILTER_INDEX_TIME";
    public static final String TRAINER = "FILTER_INDEX_TRAINER";
    public static final String TRACK = "FILTER_INDEX_TRACK";
    FilterSpinnerAdapter mDiffAdapter;
    FilterSpinnerAdapter mTimeAdapter;
    FilterSpinnerAdapter mTrainerAdapter;
    FilterSpinnerAdapter mTracksAdapter;
    Spinner mDiffSpinner;
    Spinner mTimeSpinner;
    Spinner mTrainerSpinner;
    Spinner mTracksSpinner;
    FilterButtonView mResetFilterBtn;
    private FilterEvent mFilter;
    private AsyncTask<Void, Void, Void> mTrainerTask;
    private AsyncTask<Void, Void, Void> mTracksTask;
    // set this depending on how many galleries you want to have to filter on
    private int mGalleryCount = 4;
    /**
     * Counts the selection callbacks a spinner makes when it first lays out its initial selection.
     * onItemSelected ignores the first one from each spinner.
     */
    private int mGalleryInitializedCount = 0;
    /**
     * Holds the spinners that have already sent their first callback. AdapterView does not
     * override equals, so membership is by instance.
     */
    private final Set<AdapterView<?>> mInitializedGalleries = new HashSet<>();
    private SharedPreferences mPrefs;
    private static final int MIN_PRIMARY_FILTER_MATCHES = 3;
    private static final int MAX_ALTERNATE_VIDEOS = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here so the preferences are ready before setupFilterViews runs in onActivityCreated
        // and before either background task reads them.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posted each time the dialog is started, so it fires again when the dialog returns from
        // the background.
        BusProvider.getInstance().post(new AnalyticsEvent("Opening Filters", AnalyticsEvent.Type.EVENT));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_filter, container);

        mDiffSpinner = (Spinner) v.findViewById(R.id.discover_difficulty_spinner);
        mTimeSpinner = (Spinner) v.findViewById(R.id.discover_time_spinner);
        mTrainerSpinner = (Spinner) v.findViewById(R.id.discover_trainer_spinner);
        mTracksSpinner = (Spinner) v.findViewById(R.id.discover_program_spinner);
        mResetFilterBtn = (FilterButtonView) v.findViewById(R.id.discover_reset_filter_btn);


        // This must happen before the dialog receives its content view, which DialogFragment sets
        // after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Anchors the window to the top-right corner, so params.y below counts down from the top
        // edge.
        getDialog().getWindow().setGravity(Gravity.TOP | Gravity.RIGHT);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Width is in raw pixels, not dp, so the on-screen size varies with screen density.
        params.width = 700;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        params.y = getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);//move the window down so we don't block actionbar elements & title
        getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so every spinner and the reset button are already bound.
        setupFilterViews();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    private void setupFilterViews() {
        // Starts inactive. Any restored nonzero position below turns it back on.
        mResetFilterBtn.setActive(false);
        ///////////////////////////////////////////////////////////////
        // Initialize the difficulty spinner
        ///////////////////////////////////////////////////////////////
        List<FilterTuple> difficultyTuples = new ArrayList<>();
        // Position 0 is the any entry, so a stored position of 0 means no difficulty filter.
        difficultyTuples.add(new FilterTuple(R.drawable.filter_any, "", "0"));
        difficultyTuples.add(new FilterTuple(R.drawable.filter_difficulty_easy, "Easy", "1"));
        difficultyTuples.add(new FilterTuple(R.drawable.filter_difficulty_medium, "Medium", "2"));
        difficultyTuples.add(new FilterTuple(R.drawable.filter_difficulty_hard, "Hard", "3"));

        // Create the adapter from the difficulty tuples
        mDiffAdapter = new FilterSpinnerAdapter(getActivity(), difficultyTuples, "Filter Difficulty");

        // Apply the adapter to the spinner
        mDiffSpinner.setAdapter(mDiffAdapter);
        mDiffSpinner.setBackgroundResource(R.drawable.wod_stickygrid_item_bg);

        // This is the index saved at the last dismissal. For example, 2 selects Medium and
        // activates reset. The selection is set before the listener is attached at the end of this
        // method.
        int difficultyPosition = mPrefs.getInt(DIFF, 0);
        if (difficultyPosition > 0) {
            mDiffSpinner.setSelection(difficultyPosition);
            mResetFilterBtn.setActive(true);
        }

        ///////////////////////////////////////////////////////////////
        // Initialize the time spinner
        ///////////////////////////////////////////////////////////////
        List<FilterTuple> tuples = new ArrayList<>();
        tuples.add(new FilterTuple(R.drawable.filter_any, "", "0"));
        // The value string matches the upper end of each label's range, e.g. "20" for "0-20m".
        tuples.add(new FilterTuple(R.drawable.filter_time_20, "0-20m", "20"));
        tuples.add(new FilterTuple(R.drawable.filter_time_40, "20-40m", "40"));
        tuples.add(new FilterTuple(R.drawable.filter_time_60, "40-60m", "60"));

        // Create the adapter from the time tuples
        mTimeAdapter = new FilterSpinnerAdapter(getActivity(), tuples, "Filter Length");

        // Apply the adapter to the spinner
        mTimeSpinner.setAdapter(mTimeAdapter);
        mTimeSpinner.setBackgroundResource(R.drawable.wod_stickygrid_item_bg);
        int timePosition = mPrefs.getInt(TIME, 0);
        if (timePosition > 0) {
            mTimeSpinner.setSelection(timePosition);
            mResetFilterBtn.setActive(true);
        }

        ///////////////////////////////////////////////////////////////
        // Set the background for the trainer/tracks.
        // Adapters are created asynchronously and set later
        ///////////////////////////////////////////////////////////////
        mTrainerSpinner.setBackgroundResource(R.drawable.wod_stickygrid_item_bg);
        mTracksSpinner.setBackgroundResource(R.drawable.wod_stickygrid_item_bg);
        // Both tasks load in the background. Each one sets its spinner's adapter, restored
        // position and listener in onPostExecute, so the trainer and program spinners stay empty
        // until then.
        mTracksTask = new GetTracksAsyncTask();
        mTracksTask.execute();
        mTrainerTask = new GetTrainersAsyncTask();
        mTrainerTask.execute();

        mResetFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every spinner is reset with its listener detached, so a reset sends no analytics
                // event and makes no doFilter call.
                setSpinnerSelectionWithoutCallingListener(mTracksSpinner, 0);
                setSpinnerSelectionWithoutCallingListener(mDiffSpinner, 0);
                setSpinnerSelectionWithoutCallingListener(mTimeSpinner, 0);
                setSpinnerSelectionWithoutCallingListener(mTrainerSpinner, 0);
                // Once the posted selections run, all positions are 0, so a later onDismiss stores
                // 0 under every key.
                mFilter = null;
                doLoadVideos();
                mResetFilterBtn.setActive(false);
            }
        });


        // Only these two spinners get the listener now. The trainer and program spinners get it
        // from their tasks once their adapters exist.
        mDiffSpinner.setOnItemSelectedListener(this);
        mTimeSpinner.setOnItemSelectedListener(this);

    }

    private void setSpinnerSelectionWithoutCallingListener(final Spinner spinner, final int selection) {
        // Kept so it can be put back afterwards. It is null if the spinner has no listener yet.
        final AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();

        spinner.setOnItemSelectedListener(null);

        // The selection runs on a later pass of the UI message queue. The listener is restored by
        // a second post from inside that pass, so it returns only after the work the selection
        // queues on the spinner.
        spinner.post(new Runnable() {
            @Override
            public void run() {
                spinner.setSelection(selection);

                spinner.post(new Runnable() {
                    @Override
                    public void run() {
                        spinner.setOnItemSelectedListener(listener);
                    }
                });
            }
        });
    }


    private void doLoadVideos() {

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        // The first callback from each spinner comes from initial layout, not the user. It is
        // counted and dropped, so opening the dialog sends no analytics and runs no filter.
        if (mInitializedGalleries.add(adapterView)) {
            mGalleryInitializedCount++;
        } else {
            // Every adapter here holds FilterTuple items, so the cast holds for all four spinners.
            FilterTuple tuple = (FilterTuple) adapterView.getItemAtPosition(position);
            Bundle analyticsParams = new Bundle();
            // Position 0 is the any entry, so its event carries an empty Bundle with no Filter
            // Name.
            if (position > 0) {
                analyticsParams.putString("Filter Name", tuple.getName());
            }
            BusProvider.getInstance().post(new AnalyticsEvent("Filter Selected", AnalyticsEvent.Type.EVENT, analyticsParams));
            doFilter();

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }


    private void doFilter() {
        // getSelectedItem returns null for a spinner whose adapter is not set yet, e.g. the
        // trainer spinner before its task finishes.
        FilterTuple trackTuple = (FilterTuple) mTracksSpinner.getSelectedItem();
        FilterTuple diffTuple = (FilterTuple) mDiffSpinner.getSelectedItem();
        FilterTuple timeTuple = (FilterTuple) mTimeSpinner.getSelectedItem();
        FilterTuple trainerTuple = (FilterTuple) mTrainerSpinner.getSelectedItem();

        // Any user selection marks the filter as changed, even a return to the any entry.
        mResetFilterBtn.setActive(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling keeps onPostExecute from running against the views of a destroyed fragment;
        // the task gets onCancelled instead.
        if (mTracksTask != null) {
            mTracksTask.cancel(true);
        }
        if (mTrainerTask != null) {
            mTrainerTask.cancel(true);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

    }

    @Override
    public void onDestroyView() {
        // When the instance is retained, clearing the dismiss message stops the dialog's teardown
        // with the view from dismissing the fragment. This lets the fragment survive a
        // configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the same four positions under the preference keys. A spinner without an adapter
        // reports AdapterView.INVALID_POSITION (-1).
        outState.putInt(DIFF, mDiffSpinner.getSelectedItemPosition());
        outState.putInt(TIME, mTimeSpinner.getSelectedItemPosition());
        outState.putInt(TRAINER, mTrainerSpinner.getSelectedItemPosition());
        outState.putInt(TRACK, mTracksSpinner.getSelectedItemPosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // apply() writes asynchronously. A trainer or program spinner whose task has not finished
        // stores -1, which the > 0 checks on the next opening treat as no filter.
        mPrefs.edit()
                .putInt(FilterFragment.DIFF, mDiffSpinner.getSelectedItemPosition())
                .putInt(FilterFragment.TIME, mTimeSpinner.getSelectedItemPosition())
                .putInt(FilterFragment.TRAINER, mTrainerSpinner.getSelectedItemPosition())
                .putInt(FilterFragment.TRACK, mTracksSpinner.getSelectedItemPosition()).apply();

    }

    /**
     * Builds the trainer entries off the UI thread. The list is handed to the spinner only in
     * onPostExecute, after doInBackground has finished filling it.
     */
    private class GetTrainersAsyncTask extends AsyncTask<Void, Void, Void> {

        List<FilterTuple> list = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {
            List<Trainer> trainers = Utils.INSTANCE.getAllTrainersWithPic(mPrefs);
            // Entry 0 is always the any entry, so real trainers start at position 1; a stored
            // TRAINER of 3 selects the third trainer returned by Utils.
            list.add(new FilterTuple(R.drawable.filter_any, "", ""));
            if (trainers != null && trainers.size() > 0) {
                for (Trainer trainer : trainers) {
                    // The first name serves as both the display name and the value, and the photo
                    // URL is the image.
                    list.add(new FilterTuple(trainer.getPhotoUrl(), trainer.getFirstName(), trainer.getFirstName()));
                    try {
                        // Warms Glide's cache so spinner rows can show photos sooner. A
                        // RuntimeException here is logged, and the loop goes on with the next
                        // trainer.
                        Glide.with(getActivity())
                                .load(trainer.getPhotoUrl())
                                .preload();
                    } catch (RuntimeException e) {
                        Log.e(TAG, "doInBackground: ", e);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mTrainerAdapter = new FilterSpinnerAdapter(getActivity(), list, "Filter Trainers");
            mTrainerSpinner.setAdapter(mTrainerAdapter);
            // Restored only after the adapter is set, since setSelection needs items to select.
            int trainerPosition = mPrefs.getInt(TRAINER, 0);
            if (trainerPosition > 0) {
                mTrainerSpinner.setSelection(trainerPosition);
                mResetFilterBtn.setActive(true);
            }
            // Attached last. The spinner's first callback after layout is still dropped by
            // onItemSelected.
            mTrainerSpinner.setOnItemSelectedListener(FilterFragment.this);
        }

    }

    /**
     * Follows the same flow as the trainer task, but each entry carries the program id and
     * best-for text, and the finished list is sorted.
     */
    private class GetTracksAsyncTask extends AsyncTask<Void, Void, Void> {

        List<FilterTuple> list = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {
            List<Track> tracks = Utils.INSTANCE.getAllTracks(mPrefs);
            // The any entry uses "0" as its value, like the difficulty and length lists.
            list.add(new FilterTuple(R.drawable.filter_any, "", "0"));
            if (tracks != null && tracks.size() > 0) {
                for (Track track : tracks) {
                    // The id is turned into a string value, so id 12 becomes "12".
                    FilterTuple tuple = new FilterTuple(track.getImage("logo"), track.getTitle(), track.getId() + "", track.getBestFor());
                    list.add(tuple);
                    try {
                        // A failed logo preload is skipped silently and the loop continues.
                        Glide.with(getActivity())
                                .load(track.getImage("logo"))
                                .preload();
                    } catch (RuntimeException e) {
                        // preloading the logo is optional, failures are ignored
                    }
                }
                if (list.size() > 0) {
                    // Sorts by name with String.compareTo, which is case-sensitive, and the any
                    // entry takes part in the sort. The stored TRACK index refers to this sorted
                    // order, so the same index maps to the same program only while the set of
                    // titles is unchanged.
                    Collections.sort(list, new Comparator<FilterTuple>() {
                        @Override
                        public int compare(FilterTuple filterTuple, FilterTuple filterTuple2) {
                            return filterTuple.getName().compareTo(filterTuple2.getName());
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mTracksAdapter = new FilterSpinnerAdapter(getActivity(), list, "Filter Programs");
            mTracksSpinner.setAdapter(mTracksAdapter);
            // This is an index into the sorted list, saved at the last dismissal.
            int trackPosition = mPrefs.getInt(TRACK, 0);
            if (trackPosition > 0) {
                mTracksSpinner.setSelection(trackPosition);
                mResetFilterBtn.setActive(true);
            }
            mTracksSpinner.setOnItemSelectedListener(FilterFragment.this);
        }

    }


}

/*
 * Shows the workout programs for one difficulty level during onboarding. newInstance stores the
 * level's title list in the arguments, and onCreate reads it back and posts a screen analytics
 * event. onCreateView binds the RecyclerView, then onActivityCreated matches the stored tracks
 * against the titles and binds them through an adapter. While started, the fragment is registered
 * on the event bus, so a tracks-finished-loading event can fill the adapter if it started empty.
 * onCreateView must run before onActivityCreated, because the latter uses the RecyclerView field
 * it sets.
 */
package com.torlavel.challenge.phone.frag;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.model.Track;
import com.torlavel.challenge.common.otto.AnalyticsEvent;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.TracksFinishedLoadingEvent;
import com.torlavel.challenge.common.otto.UpdateToolbarTitleEvent;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.phone.listview.OnboardingProgramAdapter;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class OnboardingProgramSelectionFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the difficulty's program titles and onCreate reads
     * them back.
     */
    private static final String SELECTABLE_WORKOUTS_KEY = "workouts_key";

    RecyclerView mProgramsRecyclerView;

    OnboardingProgramAdapter adapter;

    /**
     * Program titles to show, in display order; set from the arguments in onCreate and walked by
     * getFilteredPrograms.
     */
    ArrayList<String> mTrackTitles;

    private LinearLayoutManager mLayoutManager;

    SharedPreferences mPrefs;

    /**
     * Passes the difficulty through the argument bundle, so the titles survive when the framework
     * recreates the fragment; ArrayList is Serializable, as putSerializable requires.
     */
    public static OnboardingProgramSelectionFragment newInstance(Difficulty difficulty) {
        OnboardingProgramSelectionFragment opsf = new OnboardingProgramSelectionFragment();
        Bundle b = new Bundle();
        b.putSerializable(SELECTABLE_WORKOUTS_KEY, difficulty.getValues());
        opsf.setArguments(b);
        return opsf;
    }

    /**
     * Each level lists three program titles, matched case-insensitively against stored tracks by
     * getFilteredPrograms; "365" appears under both BEGINNER and INTERMEDIATE and is handled there
     * as a special entry.
     */
    public enum Difficulty {
        BEGINNER("365", "True Beginner", "Recover"),
        INTERMEDIATE("365", "Cardio Sculpt", "Tactical Bodyweight Training"),
        ADVANCED("Black Fire", "LTF", "Inferno HR");

        /**
         * Built once per constant, and getValues returns this same list instance to every caller.
         */
        private ArrayList<String> value = new ArrayList<>();

        Difficulty(String... userValue) {
            for (String vl : userValue) {
                value.add(vl);
            }
        }

        public ArrayList<String> getValues() {
            return value;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();

        if (b != null) {
            // Unchecked cast; it matches what newInstance writes under this key, an
            // ArrayList<String>.
            mTrackTitles = (ArrayList<String>) b.getSerializable(SELECTABLE_WORKOUTS_KEY);
        }

        AnalyticsEvent event = new AnalyticsEvent(this.getClass().getSimpleName(), AnalyticsEvent.Type.SCREEN);
        BusProvider.getInstance().post(event);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Tracks cached in shared preferences; null means none are stored yet, so the adapter
        // starts empty and tracksFinishedLoading fills it later.
        List<Track> tracks = Utils.INSTANCE.getAllTracks(mPrefs);
        ArrayList<Track> filteredTracks;
        if (tracks != null) {
            filteredTracks = getFilteredPrograms(tracks);
        } else {
            filteredTracks = new ArrayList<>();
        }

        adapter = new OnboardingProgramAdapter(filteredTracks);

        // Lay the programs out horizontally on devices that aren't locked to portrait
        if (getResources().getBoolean(R.bool.portrait_only)) {
            mLayoutManager = new LinearLayoutManager(getActivity());
        } else {
            mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        }


        // The RecyclerView field was set in onCreateView, which the lifecycle runs before
        // onActivityCreated.
        mProgramsRecyclerView.setLayoutManager(mLayoutManager);
        mProgramsRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_onboarding_program_selection, container, false);

        mProgramsRecyclerView = (RecyclerView) v.findViewById(R.id.onboarding_program_rv);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with unregister in onStop, so bus events such as tracksFinishedLoading arrive only
        // while the fragment is started.
        BusProvider.getInstance().register(this);
        BusProvider.getInstance().post(new UpdateToolbarTitleEvent("Choose A Workout Program", true));
    }

    @Override
    public void onStop() {
        BusProvider.getInstance().unregister(this);
        super.onStop();
    }

    /**
     * Keeps the order of mTrackTitles, not of allPrograms. For each title the first track whose
     * title matches ignoring case is taken, and titles with no match are dropped. Example: titles
     * ["Black Fire","LTF","Inferno HR"] with only a stored "ltf" gives a one-item list holding
     * that track.
     */
    private ArrayList<Track> getFilteredPrograms(List<Track> allPrograms) {
        ArrayList<Track> filteredTracks = new ArrayList<>();
        for (String title : mTrackTitles) {
            //special case
            if (title.equals("365")) {
                // "365" is not looked up among stored tracks: a track with just the title and the
                // description string resource is built instead, so it is listed even when nothing
                // is stored.
                Track track = new Track();
                track.setTitle("365");
                track.setFullDescription(getString(R.string.db_365_program_details));
                filteredTracks.add(track);
                continue;
            }

            for (Track track : allPrograms) {
                if (title.equalsIgnoreCase(track.getTitle())) {
                    filteredTracks.add(track);
                    break;
                }
            }
        }


        return filteredTracks;
    }

    /**
     * Adds only when the adapter is still empty, so a repeated loading event does not append the
     * same tracks again.
     */
    private void updateTracksData(ArrayList<Track> tracks) {
        if (adapter.getItemCount() == 0) {
            adapter.addItems(tracks);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // On layouts not locked to portrait, an exiting fragment slides out at the bottom;
        // entering, and all portrait-only transitions, use the default animation.
        if (!getResources().getBoolean(R.bool.portrait_only) && !enter) {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
        } else return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Delivered by the bus between onStart and onStop; recomputes the filtered list from the
     * tracks now stored and hands it to updateTracksData.
     */
    @Subscribe
    public void tracksFinishedLoading(TracksFinishedLoadingEvent e) {
        ArrayList<Track> filteredTracks = getFilteredPrograms(Utils.INSTANCE.getAllTracks(mPrefs));
        updateTracksData(filteredTracks);
    }
}

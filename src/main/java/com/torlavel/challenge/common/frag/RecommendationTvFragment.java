/*
 * Shows all recommended tracks in one horizontal list, with no top card, pricing or buttons. Like
 * RecommendationFragment, it receives the tracks as a JSON string in its arguments and decodes
 * them in onActivityCreated. It then attaches the adapter in onStart, after the layout manager has
 * been set.
 */
package com.torlavel.challenge.common.frag;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.listview.ProgramRecommendationTvAdapter;
import com.torlavel.challenge.common.model.Track;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.GetStartedEvent;
import com.torlavel.challenge.common.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class RecommendationTvFragment extends Fragment {
    /**
     * Uses the same key string as RecommendationFragment, but each fragment reads only its own
     * arguments bundle.
     */
    private static final String RECOMMENDATIONS_KEY = "recommendations_key";

    private RecyclerView mRecommendationRV;

    ProgramRecommendationTvAdapter mAdapter;
    List<Track> mRecommendations;

    /**
     * Serialises the tracks with Gson into the arguments, so the list is available again when the
     * fragment is recreated.
     */
    public static RecommendationTvFragment newInstance(List<Track> recommendations) {
        RecommendationTvFragment fragment = new RecommendationTvFragment();
        Bundle args = new Bundle();
        args.putString(RECOMMENDATIONS_KEY, new Gson().toJson(recommendations));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recommendation_tv_fragment, container, false);
        mRecommendationRV = view.findViewById(R.id.recommendation_rv);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            // The TypeToken carries the List<Track> element type, so Gson returns Track objects.
            Type type = new TypeToken<List<Track>>() {}.getType();
            mRecommendations = new Gson().fromJson(getArguments().getString(RECOMMENDATIONS_KEY), type);
        }

        // The list is laid out horizontally; this manager is in place before onStart attaches the
        // adapter.
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecommendationRV.setLayoutManager(manager);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A missing or empty list leaves the RecyclerView without an adapter, so nothing is shown.
        // Otherwise every track, including the first, goes to the adapter.
        if (mRecommendations != null && mRecommendations.size() > 0) {
            mAdapter = new ProgramRecommendationTvAdapter(getActivity(), mRecommendations);
            if (mRecommendationRV != null)
                mRecommendationRV.setAdapter(mAdapter);
        }
    }

    private void handleProgramSelection(int topProgramId){
        Utils.INSTANCE.cacheSurveyProgramIdSelection(topProgramId, PreferenceManager.getDefaultSharedPreferences(getContext()));
        BusProvider.getInstance().post(new GetStartedEvent());
    }
}

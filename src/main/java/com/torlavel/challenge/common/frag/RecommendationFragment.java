/*
 * Shows a set of recommended tracks. The first track fills a large top card with its image, title
 * and headline, and the rest scroll in a horizontal list below. The tracks arrive as a JSON string
 * in the fragment arguments and are decoded in onActivityCreated, before onStart uses them. The
 * base plan read from default shared preferences sets the price line, the trial wording on the
 * bottom button and the bottom header. Either button stores the top track's id and posts a
 * GetStartedEvent on the bus.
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
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torlavel.challenge.R;
import com.torlavel.challenge.common.listview.ProgramRecommendationAdapter;
import com.torlavel.challenge.common.model.Plan;
import com.torlavel.challenge.common.model.Track;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.GetStartedEvent;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.common.view.ImageView16x9;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class RecommendationFragment extends Fragment {

    /**
     * Argument key under which newInstance writes the JSON list and onActivityCreated reads it
     * back.
     */
    private static final String RECOMMENDATIONS_KEY = "recommendations_key";

    private RecyclerView mRecommendationRV;
    private Button mTopBtn;
    private Button mBottomBtn;
    private ImageView16x9 mTopRecommendationIV;
    private TextView mTopRecommendationTitleTV;
    private TextView mTopRecommendationDescTV;
    private TextView mBottomHeaderTV;
    private TextView mBottomPriceTV;

    ProgramRecommendationAdapter mAdapter;
    View.OnClickListener mListener;
    List<Track> mRecommendations;
    /**
     * May be null; every use below checks it before reading its fields.
     */
    private Plan mPlan;

    /**
     * The tracks go into the arguments as one Gson JSON string, so the list can be read again from
     * the arguments when the fragment is recreated.
     */
    public static RecommendationFragment newInstance(List<Track> recommendations) {
        RecommendationFragment fragment = new RecommendationFragment();
        Bundle args = new Bundle();
        args.putString(RECOMMENDATIONS_KEY, new Gson().toJson(recommendations));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPlan = Utils.INSTANCE.getBasePlan(PreferenceManager.getDefaultSharedPreferences(getActivity()));
        // Both buttons share this listener, so a click always picks the first track and never one
        // from the scrolling list; a missing or empty list makes a click do nothing.
        mListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRecommendations != null && mRecommendations.size() > 0) {
                    handleProgramSelection(mRecommendations.get(0).getId());
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recommendation, container, false);
        mRecommendationRV = view.findViewById(R.id.recommendation_rv);
        mTopRecommendationIV = view.findViewById(R.id.recommendation_top_iv);
        mTopRecommendationTitleTV = view.findViewById(R.id.recommendation_top_title_tv);
        mTopRecommendationDescTV = view.findViewById(R.id.recommendation_top_desc_tv);
        mBottomHeaderTV = view.findViewById(R.id.recommendation_bottom_header_tv);
        mBottomPriceTV = view.findViewById(R.id.recommendation_bottom_price_tv);
        mBottomBtn = view.findViewById(R.id.recommendation_bottom_btn);
        mTopBtn = view.findViewById(R.id.recommendation_top_btn);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            // The TypeToken keeps the List<Track> element type, so Gson builds Track objects
            // instead of generic maps.
            Type type = new TypeToken<List<Track>>() {}.getType();
            mRecommendations = new Gson().fromJson(getArguments().getString(RECOMMENDATIONS_KEY), type);
        }

        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecommendationRV.setLayoutManager(manager);

        if (mPlan != null) {
            // Cents become a decimal amount for the format string, e.g. 1299 cents gives 12.99.
            double price = mPlan.getCents() / 100.0;
            mBottomPriceTV.setText(getString(R.string.recommendation_bottom_text_with_price,
                    price));
        } else {
            mBottomPriceTV.setText(getString(R.string.recommendation_bottom_text_no_price));
        }
        mBottomBtn.setOnClickListener(mListener);
        mTopBtn.setOnClickListener(mListener);
        setButtonText();
        setBottomHeaderText();
    }

    @Override
    public void onStart() {
        super.onStart();

        // With four tracks, index 0 fills the top card and indices 1 to 3 go to the adapter; with
        // a single track only the top card is filled and the list gets no adapter.
        if (mRecommendations != null && mRecommendations.size() > 0) {
            setTopRecommendation(mRecommendations.get(0));
        }

        if (mRecommendations != null && mRecommendations.size() > 1) {
            List<Track> subList = mRecommendations.subList(1, mRecommendations.size());
            mAdapter = new ProgramRecommendationAdapter(getActivity(), subList);
            if (mRecommendationRV != null)
                mRecommendationRV.setAdapter(mAdapter);
        }
    }

    private void setTopRecommendation(Track topTrack) {
        // Glide loads the image that the track returns for the "landscape" key into the top image
        // view.
        Glide.with(getActivity()).load(topTrack.getImage("landscape")).into(mTopRecommendationIV);
        mTopRecommendationTitleTV.setText(topTrack.getTitle());
        mTopRecommendationDescTV.setText(topTrack.getHeadline());
    }

    private void setButtonText() {
        String buttonText;
        if (mPlan != null && mPlan.getTrialDuration() > 0) {
            // Every letter s is removed from the period, so a trial of 7 with period "days" is
            // formatted as 7 and "day".
            buttonText = getString(R.string.recommendation_btn_text_free_trial, mPlan.getTrialDuration(),
                    mPlan.getTrialDurationPeriod().replace("s", ""));
        } else {
            buttonText = getString(R.string.recommendation_btn_text);
        }
        mBottomBtn.setText(buttonText);
    }

    private void setBottomHeaderText(){
        // Without a plan the header keeps the text the layout gives it.
        if (mPlan == null) {
            return;
        }
        mBottomHeaderTV.setText(getString(R.string.recommendation_see_what_you_can_do_text, mPlan.getTrialDuration(),
                mPlan.getTrialDurationPeriod()));
    }

    /**
     * The id is stored in default shared preferences before the event is posted, so it is already
     * saved when subscribers receive GetStartedEvent.
     */
    private void handleProgramSelection(int topProgramId){
        Utils.INSTANCE.cacheSurveyProgramIdSelection(topProgramId, PreferenceManager.getDefaultSharedPreferences(getContext()));
        BusProvider.getInstance().post(new GetStartedEvent());
    }
}

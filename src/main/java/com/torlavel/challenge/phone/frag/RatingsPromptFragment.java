/*
 * Runs a two-step in-app ratings prompt. A ViewSwitcher first asks how the user feels (FEEL) and,
 * on yes, slides to a rate-now page (RATE). It is shown only after at least three completed videos
 * recorded in shared preferences and while the prompt is not dismissed. Each answer hides it and
 * then either marks it dismissed, resets the completion count so it can return, or opens the app
 * store. mState mirrors the switcher's page and is changed together with showNext or showPrevious.
 * A GridViewHeaderHeightChangeEvent is posted after changes because the prompt's height changes.
 */
package com.torlavel.challenge.phone.frag;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.GridViewHeaderHeightChangeEvent;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.phone.utils.UIUtils;

public class RatingsPromptFragment extends Fragment implements View.OnClickListener {

    SharedPreferences mPrefs;

    ViewSwitcher mSwitcher;
    ImageButton mYesBtn, mNoBtn;
    Button mRateBtn, mNotRatingBtn, mLaterBtn;
    TextView mHowDoYouFeelTV, mPleaseRateTV;

    LinearLayout mPleaseRateLL;

    /**
     * Which switcher page is showing; set to FEEL in onActivityCreated and changed only together
     * with a switcher page change in onClick.
     */
    State mState;

    enum State {
        FEEL, RATE
    }

    public static RatingsPromptFragment newInstance() {
        RatingsPromptFragment rpf = new RatingsPromptFragment();
        rpf.setArguments(new Bundle());

        return rpf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ratings_prompt, container, false);

        mSwitcher = (ViewSwitcher) v.findViewById(R.id.ratings_prompt_flipper);

        mYesBtn = (ImageButton) v.findViewById(R.id.ratings_prompt_yes_btn);
        mNoBtn = (ImageButton) v.findViewById(R.id.ratings_prompt_no_btn);
        mRateBtn = (Button) v.findViewById(R.id.ratings_prompt_rate_now_btn);
        mLaterBtn = (Button) v.findViewById(R.id.ratings_prompt_maybe_btn);
        mNotRatingBtn = (Button) v.findViewById(R.id.ratings_prompt_not_now_btn);
        mHowDoYouFeelTV = (TextView) v.findViewById(R.id.ratings_prompt_please_rate_tv);
        mPleaseRateTV = (TextView) v.findViewById(R.id.ratings_prompt_top_tv);
        mPleaseRateLL = (LinearLayout) v.findViewById(R.id.rating_prompt_please_rate_rate_ll);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assumes the switcher is on its first child whenever the fragment's activity is created.
        mState = State.FEEL;

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The font is loaded from assets and applied to the text views and three text buttons; the
        // yes and no image buttons show no text.
        Typeface rMedium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
        mHowDoYouFeelTV.setTypeface(rMedium);
        mPleaseRateTV.setTypeface(rMedium);
        mRateBtn.setTypeface(rMedium);
        mNotRatingBtn.setTypeface(rMedium);
        mLaterBtn.setTypeface(rMedium);

        setUpButtonActions();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The prompt is made visible only when shouldShow passes; setButtonConfig runs either way.
        if (shouldShow()) {
            showView();
            BusProvider.getInstance().post(new GridViewHeaderHeightChangeEvent());
        }
        // Also run from onConfigurationChanged, so the large-tablet layout follows later
        // orientation changes.
        setButtonConfig();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setButtonConfig();
    }

    private void setUpButtonActions() {
        mYesBtn.setOnClickListener(this);
        mNoBtn.setOnClickListener(this);
        mRateBtn.setOnClickListener(this);
        mLaterBtn.setOnClickListener(this);
        mNotRatingBtn.setOnClickListener(this);
    }

    /**
     * Missing keys read as not dismissed and zero completions. Example: 3 completions, not
     * dismissed gives true; 2 gives false; a set dismissed flag gives false at any count.
     */
    private boolean shouldShow() {
        boolean dismissed = mPrefs.getBoolean("ratings_prompt_dismissed_key", false);
        int completionCount = mPrefs.getInt("video_completion_key", 0);
        return completionCount >= 3 && !dismissed;
    }

    @Override
    public void onClick(View v) {
        // Taps before the switcher is bound are ignored, but the height event at the end is still
        // posted.
        if (mSwitcher != null) {
            switch (v.getId()) {
                case R.id.ratings_prompt_yes_btn:
                    // The variable names are the reverse of their resources: left_in holds
                    // slide_out_left and becomes the out animation, right_out holds slide_in_left
                    // and becomes the in animation.
                    Animation left_in = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
                    Animation right_out = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);

                    mSwitcher.setInAnimation(right_out);
                    mSwitcher.setOutAnimation(left_in);
                    // A repeated yes while already on RATE does not move the switcher again.
                    if (mState == State.FEEL) {
                        mState = State.RATE;
                        mSwitcher.showNext();
                    }
                    BusProvider.getInstance().post(new GridViewHeaderHeightChangeEvent());
                    break;
                case R.id.ratings_prompt_no_btn:
                    // No hides the prompt, marks it dismissed, then opens the feedback dialog,
                    // passing false.
                    hideView();
                    setRatingsPromptDismissed();
                    UIUtils.displayFeedbackDialog(getActivity().getSupportFragmentManager(), false);
                    break;
                case R.id.ratings_prompt_not_now_btn:
                    hideView();
                    setRatingsPromptDismissed();
                    break;
                case R.id.ratings_prompt_maybe_btn:
                    // Maybe-later rewinds the switcher to FEEL for the next showing and zeroes the
                    // completion count without marking the prompt dismissed, so it can reappear
                    // only after three more completions.
                    hideView();
                    if (mState == State.RATE) {
                        mState = State.FEEL;
                        mSwitcher.showPrevious();
                    }
                    resetVideoCompletions();
                    break;
                case R.id.ratings_prompt_rate_now_btn:
                    // The store is opened first; the prompt is then hidden and marked dismissed.
                    sendUserToStore();
                    hideView();
                    setRatingsPromptDismissed();
                    break;
            }

        }
        // Posted after every click, so the yes branch posts this event twice.
        BusProvider.getInstance().post(new GridViewHeaderHeightChangeEvent());
    }

    /**
     * Opens a store link for this app's package: first an app-store URI, then a web store page if
     * no activity can handle that, and finally a toast if neither opens.
     */
    public void sendUserToStore() {
        final String appPackageName = getActivity().getPackageName();
        try {
            String startIntentWithPackageName = "play".equalsIgnoreCase("play") ? "market://details?id=" : "amzn://apps/android?p=";
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(startIntentWithPackageName + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            try {
                String startIntentWithPackageName = "play".equalsIgnoreCase("play") ? "http://play.google.com/store/apps/details?id=" : "http://www.amazon.com/gp/mas/dl/android?p=";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(startIntentWithPackageName + appPackageName)));
            } catch (ActivityNotFoundException anfe_2) {
                Toast.makeText(getActivity(), "You don't have any app that can open this link", Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void setRatingsPromptDismissed() {
        Utils.INSTANCE.setRatingsPromptDismissed(mPrefs);
    }

    private void resetVideoCompletions() {
        // Zeroes the same key shouldShow reads; apply writes the change asynchronously.
        mPrefs.edit().putInt("video_completion_key", 0).apply();
    }

    private void showView() {
        mSwitcher.setVisibility(View.VISIBLE);
    }

    private void hideView() {
        mSwitcher.setVisibility(View.GONE);
    }

    // Helper Methods

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * methods sets the button config depending on screen size and orientation
     */
    private void setButtonConfig() {
        // Only large tablets change the layout; elsewhere the buttons keep their layout sizes. The
        // LayoutParams object taken from mNotRatingBtn is set on all three buttons, so they share
        // one instance and one width.
        if (getResources().getBoolean(R.bool.large_tablet)) {

            int buttonWidth = Math.round(getResources().getDimension(R.dimen.ratings_prompt_width));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mNotRatingBtn.getLayoutParams();
            params.width = buttonWidth;

            mNotRatingBtn.setLayoutParams(params);
            mLaterBtn.setLayoutParams(params);
            mRateBtn.setLayoutParams(params);


            // Change From Column to Row depending on orienation
            if (isLandscape()) {
                mPleaseRateLL.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                mPleaseRateLL.setOrientation(LinearLayout.VERTICAL);
            }
        }
    }
}

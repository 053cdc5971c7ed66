/*
 * Runs the intake survey. It fetches the survey from the API, shows one question at a time in the
 * survey question container, collects answers from bus events and submits them, then shows
 * recommendations or an error screen. Each network call is bracketed by a LockUIEvent and an
 * UnlockUIEvent, which show and hide the loading container, and by an increment and a decrement of
 * the app's counting idling resource. Both the first fetch and the submission reply go through
 * handleSurveyResponse. The fragment is registered on the bus only between onStart and onStop.
 */
package com.torlavel.challenge.common.frag;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torlavel.challenge.BuildConfig;
import com.torlavel.challenge.R;
import com.torlavel.challenge.common.TorlaVelChallenge;
import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.model.TorlaVelEvent;
import com.torlavel.challenge.common.model.IntakeResponse;
import com.torlavel.challenge.common.model.Survey;
import com.torlavel.challenge.common.model.SurveyAnswers;
import com.torlavel.challenge.common.model.SurveyQuestion;
import com.torlavel.challenge.common.model.Track;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.LockUIEvent;
import com.torlavel.challenge.common.otto.SendTorlavelEvent;
import com.torlavel.challenge.common.otto.SurveyQuestionAnsweredEvent;
import com.torlavel.challenge.common.otto.UnlockUIEvent;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SurveyFragment extends Fragment {

    FrameLayout mQuestionContainer, mLoadingContainer;
    FragmentManager mFragmentManager;
    /**
     * The latest server reply. questionAnswered reads its survey to look up the next question and
     * the survey id, so it must be set before any answer arrives.
     */
    IntakeResponse mIntakeResponse;
    /**
     * Maps question id to chosen answer id and is created on the first answer; answering the same
     * question again overwrites the earlier entry.
     */
    HashMap<String, String> mAnswers;


    public static SurveyFragment newInstance() {
        SurveyFragment fragment = new SurveyFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusProvider.getInstance().post(new LockUIEvent());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_survey, container, false);
        mQuestionContainer = view.findViewById(R.id.survey_question_container);
        mLoadingContainer = view.findViewById(R.id.survey_loader_container);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TorlaVelChallenge app = (TorlaVelChallenge) getActivity().getApplication();
        // The matching decrement is at the end of handleSurveyResponse or in onFailure. An unmatched increment
        // keeps Espresso waiting on the idling resource.
        app.getCountingIdlingResource().increment(); //This gets decremented once we are done waiting for the survey

        // Every outcome of this request leads to one decrement, either at the end of
        // handleSurveyResponse or in onFailure below.
        TorlaVel.getIntakeSurvey(getActivity(), new Callback<IntakeResponse>() {

            @Override
            public void onResponse(Call<IntakeResponse> call, Response<IntakeResponse> response) {
                handleSurveyResponse(response);
            }

            @Override
            public void onFailure(Call<IntakeResponse> call, Throwable t) {
                // On a network failure the error page replaces whatever is in the question
                // container, and the loader is hidden.
                displayErrorPage();
                BusProvider.getInstance().post(new UnlockUIEvent());
                ((TorlaVelChallenge) getActivity().getApplication()).getCountingIdlingResource().decrement();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration makes the @Subscribe handlers below live; unregistering in onStop, before
        // super, stops them once the fragment is no longer started.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        BusProvider.getInstance().unregister(this);
        super.onStop();
    }

    private void displayInitialSurveyQuestion() {
        Survey survey = mIntakeResponse.getSurvey();
        // The survey names its starting question by key, and that same key is used to look the
        // question up in the map.
        SurveyQuestion currentQuestion = survey.getQuestions().get(survey.getCurrentQuestionKey());
        displayQuestion(currentQuestion, survey.getCurrentQuestionKey());
    }

    private void displayQuestion(SurveyQuestion question, String questionId) {
        Fragment f = SurveyQuestionFragment.newInstance(question, questionId);
        // Uses the activity's fragment manager, so the replace targets the container id within the
        // activity's view hierarchy.
        mFragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction t = mFragmentManager.beginTransaction();
        // The fade pair is set for both enter/exit and pop, but the transaction is not added to
        // the back stack, so Back does not return to the previous question.
        t.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
        t.replace(R.id.survey_question_container, f).commit();
    }

    private void displayRecommendation(List<Track> recommendations) {
        Fragment f = null;
        // The build flavour picks the recommendation screen: "tv", in any letter case, gets
        // RecommendationTvFragment, and every other flavour gets RecommendationFragment.
        if(BuildConfig.FLAVOR.equalsIgnoreCase("tv")){
            f = RecommendationTvFragment.newInstance(recommendations);
        }else {
            f = RecommendationFragment.newInstance(recommendations);
        }
        mFragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction t = mFragmentManager.beginTransaction();
        t.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
        t.replace(R.id.survey_question_container, f).commit();
    }

    private void displayErrorPage() {
        Fragment f = ErrorFragment.newInstance();
        mFragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction t = mFragmentManager.beginTransaction();
        t.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
        t.replace(R.id.survey_question_container, f).commit();
    }

    private void handleSurveyResponse(Response<IntakeResponse> response) {
        // A null response or a status outside the 2xx range goes straight to the error page.
        if (response != null && response.isSuccessful()) {
            mIntakeResponse = response.body();
            if (response.body().getSurvey() != null) { //if we get a survey, display the first question
                displayInitialSurveyQuestion();
            } else {
                // A reply without a survey must carry recommendation tracks. Before they are
                // shown, a submitted-intake event with an empty attribute map is sent on the bus.
                if (response.body().getRecommendations() != null && response.body().getRecommendations().getTracks() != null) {
                    BusProvider.getInstance().post(new SendTorlavelEvent(new TorlaVelEvent(TorlaVelEvent.Type.SUBMITTED_USER_INTAKE_SURVEY.getType(), new HashMap<String, String>()), null));
                    displayRecommendation(response.body().getRecommendations().getTracks());
                } else {
                    displayErrorPage();
                }
            }
        } else {
            displayErrorPage();
        }
        // Reached on every branch above, so each reply hides the loader and decrements the idling
        // resource exactly once.
        BusProvider.getInstance().post(new UnlockUIEvent());
        TorlaVelChallenge app = (TorlaVelChallenge) getActivity().getApplication();
        app.getCountingIdlingResource().decrement();
    }

    @Subscribe
    public void questionAnswered(SurveyQuestionAnsweredEvent event) {
        if (mAnswers == null)
            mAnswers = new HashMap<>();

        mAnswers.put(event.getQuestionId(), event.getAnswerId());


        // A null next key marks the last question. Any other key must exist in the survey's
        // question map; otherwise the error page is shown and nothing is submitted.
        if (event.getNextQuestionKey() != null) {
            if (mIntakeResponse.getSurvey().getQuestions().containsKey(event.getNextQuestionKey())) {
                displayQuestion(mIntakeResponse.getSurvey().getQuestions().get(event.getNextQuestionKey()), event.getNextQuestionKey());
            } else {
                displayErrorPage();
            }
        } else {
            // Submission follows the same pattern as the first fetch: the UI is locked and the
            // idling counter incremented here, and handleSurveyResponse or onFailure undoes both.
            BusProvider.getInstance().post(new LockUIEvent());
            TorlaVelChallenge app = (TorlaVelChallenge) getActivity().getApplication();
            app.getCountingIdlingResource().increment();
            // The collected answers go out with the survey's id. The reply then produces
            // recommendations, a further survey, or the error page.
            TorlaVel.submitIntakeSurvey(getActivity(),
                    new Callback<IntakeResponse>() {
                        @Override
                        public void onResponse(Call<IntakeResponse> call, Response<IntakeResponse> response) {
                            handleSurveyResponse(response);
                        }

                        @Override
                        public void onFailure(Call<IntakeResponse> call, Throwable t) {
                            displayErrorPage();
                            BusProvider.getInstance().post(new UnlockUIEvent());
                            ((TorlaVelChallenge) getActivity().getApplication()).getCountingIdlingResource().decrement();
                        }
                    },
                    mIntakeResponse.getSurvey().getId(),
                    new SurveyAnswers(mAnswers));
        }
    }

    @Subscribe
    public void lockUI(LockUIEvent e) {
        // Shows the loader overlay while a request is in flight.
        mLoadingContainer.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void unlockUI(UnlockUIEvent e) {
        // Hides the loader once a reply or failure has been handled.
        mLoadingContainer.setVisibility(View.GONE);
    }

}

/*
 * Static helpers for the phone app's screen navigation, plus a few dialogs and small UI
 * computations. A home-row click goes from handleHomeClick into handleLink, which splits a
 * colon-separated link into a code and its arguments. handleLink then either starts an Activity
 * through one of the go* methods or posts a HomeDisplayViewEvent on the shared bus so that
 * subscribers can switch the home view. goCorrectActivityForUserState routes a signed-in or absent
 * user to home, reactivation, onboarding or get-started, based on the state string and
 * entitlements. The class keeps no state of its own, and the navigation methods start activities
 * from the Context they are given.
 */
package com.torlavel.challenge.phone.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.graphics.Palette;
import android.support.v7.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.AmazonSignUpActivity;
import com.torlavel.challenge.common.ScheduleActivity;
import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.frag.FeedbackDialog;
import com.torlavel.challenge.common.model.HomeRowItem;
import com.torlavel.challenge.common.model.SubscriptionStatus;
import com.torlavel.challenge.common.model.Track;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.model.Workout;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.HomeDisplayViewEvent;
import com.torlavel.challenge.common.otto.UserLogoutEvent;
import com.torlavel.challenge.common.service.SyncService;
import com.torlavel.challenge.common.utils.BaseUIUtils;
import com.torlavel.challenge.common.utils.Constants;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.phone.AudioWorkoutActivity;
import com.torlavel.challenge.phone.BestOf365Activity;
import com.torlavel.challenge.phone.CollectionActivity;
import com.torlavel.challenge.phone.DownloadsActivity;
import com.torlavel.challenge.phone.EpisodeUnifiedActivity;
import com.torlavel.challenge.phone.FavoritesActivity;
import com.torlavel.challenge.phone.GetStartedActivity;
import com.torlavel.challenge.phone.LocalProgramDetailActivity;
import com.torlavel.challenge.phone.ManageSubActivity;
import com.torlavel.challenge.phone.OnboardingActivity;
import com.torlavel.challenge.phone.ReactivateActivity;
import com.google.gson.Gson;

import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UIUtils {

    protected static final String TAG = UIUtils.class.getSimpleName();

    /**
     * Delegates unchanged, so program details always open LocalProgramDetailActivity with the same
     * extras.
     */
    public static void goProgramDetail(Context context, Track track) {
        goCastLocalProgramDetail(context, track);
    }

    public static void goCastLocalProgramDetail(Context context, Track track) {
        Intent intent = new Intent(context, LocalProgramDetailActivity.class);
        // The Track goes in as an Intent extra, so it must be Serializable or Parcelable for this
        // overload to compile; shouldStart is set to false for every caller.
        intent.putExtra("KEY_SELECTED_PROGRAM", track);
        intent.putExtra("shouldStart", false);
        context.startActivity(intent);
    }

    public static void goGetStartedTop(Context context) {
        Intent intent = new Intent(context, GetStartedActivity.class);

        // With CLEAR_TOP plus SINGLE_TOP, an existing GetStartedActivity in the task has the
        // activities above it finished and receives this intent in onNewIntent instead of being
        // recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.startActivity(intent);
    }

    public static void goSignInTop(Context context) {
        Intent intent = new Intent(context, GetStartedActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Same target and flags as goGetStartedTop; only the login=true extra tells the screen to
        // open in sign-in mode.
        intent.putExtra("login", true);

        context.startActivity(intent);
    }

    public static void goManageSub(Context context) {
        Intent intent = new Intent(context, ManageSubActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.startActivity(intent);
    }

    public static void goUrl(Context context, String url) {
        // TextUtils.isEmpty treats null and "" alike, so both show the toast and return before
        // Uri.parse is reached.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(context, "Sorry! not available!", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        context.startActivity(intent);
    }

    public static void goTerms(Context context) {
        // Goes through goUrl, so an empty string resource produces the toast rather than a browser
        // launch.
        goUrl(context, context.getString(R.string.terms_url));
    }

    public static void goPrivacy(Context context) {
        goUrl(context, context.getString(R.string.privacy_url));
    }


    /**
     * Onboarding
     */
    public static void goOnboarding(Context context) {
        Intent intent = new Intent(context, OnboardingActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.startActivity(intent);
    }



    public static void goReactivate(Context context, String subscriptionStatus) {
        Intent intent = new Intent(context, ReactivateActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();
        // The state string comes from the caller, for example "paused" or "cancelled" from
        // goCorrectActivityForUserState.
        bundle.putString("subscription_status_key", subscriptionStatus);
        intent.putExtras(bundle);

        context.startActivity(intent);
    }



    // ===========================================================
    // NOTE: Help / Support
    // ===========================================================


    public static void startSyncService(Context context) {
        // Uses an explicit component together with the sync action, so only SyncService receives
        // it whatever the action string.
        context.startService(new Intent("android.intent.action.SYNC", null, context, SyncService.class));
    }

    public static void doEmailSupport(Context context) {
        // Send email to support
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "support@fitapp.example", null));
        // ACTION_SENDTO with a mailto Uri restricts the chooser to apps that handle email.
        intent.putExtra(Intent.EXTRA_SUBJECT, "I have a question about the FitApp Android app");

        // Crafting an email so we can have some extra info
        final String NEW_LINE = "\n";
        // Builds a diagnostics block of four lines: device model and product, OS release and SDK
        // level, app name, and app version.
        StringBuffer buffer = new StringBuffer();
        buffer.append("Device: " + Build.MODEL + " (" + Build.PRODUCT + ")").append(NEW_LINE);
        buffer.append("OS Version: " + android.os.Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")").append(NEW_LINE);
        buffer.append("App: " + Constants.getInstance().CLIENT_X_APP_NAME).append(NEW_LINE);
        buffer.append("App Version: " + Utils.INSTANCE.getAppVersion(context));
        // The four leading newlines leave empty space above the diagnostics for the user to type
        // the question.
        intent.putExtra(Intent.EXTRA_TEXT, NEW_LINE + NEW_LINE + NEW_LINE + NEW_LINE + buffer.toString());

        context.startActivity(Intent.createChooser(intent, "Send email..."));
    }

    /**
     * start and end are character offsets into text, with end exclusive; they must satisfy 0 <=
     * start <= end <= text.length() or setSpan throws. Example: text "Read the terms" with start 9
     * and end 14 makes "terms" white and clickable. A TextView only delivers clicks to the span
     * when it has a movement method such as LinkMovementMethod.
     */
    public static SpannableString createLinkableString(final Context context, int start, int end, final String url, String text) {
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                // The click opens the url in-app through BaseUIUtils, not with the
                // external-browser goUrl in this class.
                BaseUIUtils.INSTANCE.goUrlInApp(context, url);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the range outside both spans.
        spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    public static void displayFeedbackDialog(FragmentManager fm, boolean isCancelled) {
        FeedbackDialog feedbackDialog = FeedbackDialog.newInstance(isCancelled);
        // The "feedbackDialog" tag lets a caller find the showing dialog later with
        // findFragmentByTag.
        feedbackDialog.show(fm, "feedbackDialog");
    }

    /**
     * Any non-null link with at least one non-colon character goes to handleLink, because
     * String.split drops trailing empty strings. The href is used only when the link is null,
     * empty or made only of colons. The returned Call is always null.
     */
    public static Call handleHomeClick(Context context, HomeRowItem row, String openedFrom, String openedFromDetail) {
        Call call = null;

        // row must be non-null; its link and href are read directly.
        if (!TextUtils.isEmpty(row.getLink())) {
            if (row.getLink().split(":").length > 0) {
                handleLink(context, row.getLink(), openedFrom, openedFromDetail);
            } else {
                if (row.getHref() != null &&
                        !TextUtils.isEmpty(row.getHref())) {

                    UIUtils.goUrl(context, row.getHref());
                }
            }
        } else {
            if (row.getHref() != null &&
                    !TextUtils.isEmpty(row.getHref())) {
                UIUtils.goUrl(context, row.getHref());
            }
        }

        return call;
    }

    /**
     * A link has the form code[:argument[:option]]. Examples: "workout:AudioRun" opens the audio
     * workout screen with code "AudioRun". "workout:123" opens the episode screen with id "123".
     * "track:name:schedule" opens the schedule when a track named "name" is stored. Codes that
     * match no case are ignored.
     */
    public static void handleLink(Context context, String link, String openedFrom, String openedFromDetail) {
        String[] linkArray = link.split(":");

        // A link made only of colons splits into an empty array, so nothing happens for it.
        if (linkArray.length > 0) {
            String code = linkArray[0];

            // The string switch is case-sensitive, so "Workout" matches no case and the link is
            // ignored.
            switch (code) {
                case "workout":
                    // Make sure valid code
                    if (linkArray.length > 1) {
                        // A case-sensitive substring test; the argument is passed on as an audio
                        // workout code or as a workout id.
                        if (linkArray[1].contains("Audio")) {
                            UIUtils.goAudioWorkout(context, linkArray[1], openedFrom, openedFromDetail);
                        } else {
                            goWorkout(context, linkArray[1], openedFrom, openedFromDetail);
                        }
                    }
                    break;

                case "track":
                    // Make sure valid code
                    Track track = null;
                    if (linkArray.length > 1) {
                        // The track is looked up by its view name in shared preferences; a missing
                        // argument or no match leaves track null.
                        SharedPreferences prefs = Utils.INSTANCE.getSharedPreferences(context);
                        track = Utils.INSTANCE.getTrackByTrackViewName(prefs, linkArray[1]);
                    }

                    if (track != null) {
                        // The third segment is compared ignoring case, and the schedule is opened
                        // with the track view name as the program code; any other third segment
                        // opens the program detail.
                        if (linkArray.length > 2 && linkArray[2].equalsIgnoreCase("schedule")) {
                            goSchedule(context, linkArray[1]);
                        } else {
                            UIUtils.goProgramDetail(context, track);
                        }
                    } else {
                        // When the track cannot be resolved, the code falls back to asking the
                        // home screen to show its programs view.
                        BusProvider.getInstance().post(new HomeDisplayViewEvent("programs"));
                    }
                    break;

                case "365":
                    // These codes start no Activity; their effect depends entirely on which bus
                    // subscribers are registered when the event is posted.
                    BusProvider.getInstance().post(new HomeDisplayViewEvent("365"));
                    break;

                case "best_of_365":
                    BusProvider.getInstance().post(new HomeDisplayViewEvent("best_of_365"));
                    break;

                case "favorites":
                    UIUtils.goFavorites(context);
                    break;

                case "premium":
                    BusProvider.getInstance().post(new HomeDisplayViewEvent("premium"));
                    break;

                case "collection":
                    // Make sure valid code
                    if (linkArray.length > 1) {
                        UIUtils.goCollectionActivity(context, linkArray[1]);
                    }
                    break;

                case "audio":
                    BusProvider.getInstance().post(new HomeDisplayViewEvent("audio"));
                    break;

                case "download":
                    UIUtils.goDownloads(context);
                    break;
            }
        }
    }

    /**
     * The Yes handler removes the stored user, posts UserLogoutEvent, starts get-started cleared
     * to the top, finishes this activity and then shows a toast. The shown dialog is returned so
     * the caller can dismiss it.
     */
    public static AlertDialog displaySignOutDialog(final Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.settings_logout_dialog_title));
        builder.setMessage(context.getString(R.string.settings_logout_dialog_message));
        builder.setPositiveButton(context.getString(R.string.settings_logout_dialog_btn_yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Log.e(TAG, "HomeActivity: REMOVE USER");
                        Utils.INSTANCE.removeUser(context);
                        BusProvider.getInstance().post(new UserLogoutEvent());
                        UIUtils.goGetStartedTop(context);
                        context.finish();
                        Toast.makeText(context, "You have been signed out", Toast.LENGTH_LONG).show();
                    }
                });
        // The No handler does nothing; AlertDialog dismisses itself on any button press.
        builder.setNegativeButton(context.getString(R.string.settings_discard_dialog_btn_no),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {}
                });

        return builder.show();
    }

    /**
     * Yes sends an asynchronous unpause request; the Retrofit callback handles the result after
     * the dialog has closed.
     */
    public static AlertDialog displayUnpauseDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.unpause_dialog_title));
        builder.setMessage(activity.getString(R.string.unpause_dialog_message));
        builder.setPositiveButton(activity.getString(R.string.unpause_dialog_btn_yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        TorlaVel.unpauseUser(activity, new Callback<SubscriptionStatus>() {
                            @Override
                            public void onResponse(
                                    Call<SubscriptionStatus> call,
                                    Response<SubscriptionStatus> response) {

                                // Only a 2xx response is handled. Its SubscriptionStatus body is
                                // written into the default shared preferences, and the user is
                                // read back so the decision uses the refreshed data.
                                if (response.isSuccessful()) {
                                    //user has been unpaused, refresh the user and goto home
                                    Utils.INSTANCE.updateUser(PreferenceManager.getDefaultSharedPreferences(activity), response.body());

                                    // Check to see if has access
                                    User user = Utils.INSTANCE.getUser(activity);

                                    // Navigates home only when the refreshed user has at least one
                                    // entitlement; otherwise the current screen stays as it is.
                                    if (user.getEntitlements() != null &&
                                            user.getEntitlements().size() > 0) {

                                        BaseUIUtils.INSTANCE.goHomeTop(activity);
                                        activity.finish();
                                    }
                                }
                            }

                            // A network or conversion failure is only logged.
                            @Override
                            public void onFailure(Call<SubscriptionStatus> call, Throwable t) {
                                Log.e(ReactivateActivity.class.getSimpleName(), "Upgrade Call Failed");
                            }
                        });
                    }
                });
        builder.setNegativeButton(activity.getString(R.string.unpause_dialog_btn_no),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });

        return builder.show();
    }



    public static void goWorkout(Context context, Workout workout) {
        // Uses the entitlements the workout itself requires.
        UIUtils.goWorkout(context, workout, workout.getEntitlementsRequired());
    }

    /**
     * Starts the episode screen with only the workout id and the two origin values. The Workout
     * overloads send a serialized Workout to the same screen instead.
     */
    public static void goWorkout(Context context, String workoutId, String openedFrom, String openedFromDetail) {
        Intent intent = new Intent(context, EpisodeUnifiedActivity.class);
        intent.putExtra("workout_id_key", workoutId);
        intent.putExtra("origin_key", openedFrom);
        intent.putExtra("origin_identifier_key", openedFromDetail);

        context.startActivity(intent);
    }



    public static void goAudioWorkout(Context context, Workout workout, String openedFrom, String openedFromDetail) {
        final Intent intent = new Intent(context, AudioWorkoutActivity.class);
        // The Workout is serialized to JSON with Gson, so the receiver must parse "workout_key";
        // the code overload sends "workout_code_key" instead.
        intent.putExtra("workout_key", new Gson().toJson(workout));
        intent.putExtra("origin_key", openedFrom);
        intent.putExtra("origin_identifier_key", openedFromDetail);

        context.startActivity(intent);
    }

    public static void goAudioWorkout(Context context, String workoutCode, String openedFrom, String openedFromDetail) {
        final Intent intent = new Intent(context, AudioWorkoutActivity.class);
        intent.putExtra("workout_code_key", workoutCode);
        intent.putExtra("origin_key", openedFrom);
        intent.putExtra("origin_identifier_key", openedFromDetail);

        context.startActivity(intent);
    }

    /**
     * Sends both values as Gson JSON and no origin extras; Gson serializes a null set as the
     * string "null".
     */
    public static void goWorkout(Context context, Workout workout, Set<String> entitlements) {
        Intent intent = new Intent(context, EpisodeUnifiedActivity.class);
        intent.putExtra("best_of_episode_key", new Gson().toJson(workout));
        intent.putExtra("entitlements_key", new Gson().toJson(entitlements));

        context.startActivity(intent);
    }

    public static void goBestOf365(Context context) {
        Intent intent = new Intent(context, BestOf365Activity.class);

        context.startActivity(intent);
    }

    public static void goSchedule(Context context, String programCode) {
        final Intent intent = new Intent(context, ScheduleActivity.class);
        // When called from handleLink, programCode is the track view name taken from the link.
        intent.putExtra("program_key", programCode);

        context.startActivity(intent);
    }

    public static void goCollectionActivity(Context context, String collectionShortHand) {
        final Intent intent = new Intent(context, CollectionActivity.class);
        intent.putExtra("collection_code_key", collectionShortHand);

        context.startActivity(intent);
    }

    public static void goFavorites(Context context) {
        final Intent intent = new Intent(context, FavoritesActivity.class);

        context.startActivity(intent);
    }

    public static void goDownloads(Context context) {
        final Intent intent = new Intent(context, DownloadsActivity.class);

        context.startActivity(intent);
    }


    /**
     * user must be non-null. A null state or "never_subscribed" in any letter case leads to
     * onboarding; any other state goes to reactivation carrying that state. Example: "cancelled"
     * calls goReactivate with "cancelled".
     */
    private static void goUserLoggedInNoSub(Context context, User user) {
        if (user.getState() != null &&
                !user.getState().equalsIgnoreCase("never_subscribed")) {
            UIUtils.goReactivate(context, user.getState());
        } else {
            UIUtils.goOnboarding(context);
        }
    }

    public static void goLabSignUp(Context context) {
        final Intent intent = new Intent(context, AmazonSignUpActivity.class);
        context.startActivity(intent);
    }

    public static void goCorrectActivityForUserState(Context context, User user) {
        if (user != null && user.getState() != null) {
            boolean goReactivate = false;
            // Case-sensitive, unlike the equalsIgnoreCase in goUserLoggedInNoSub, so "Paused"
            // falls to the default branch.
            switch (user.getState()) {
                case "never_subscribed":
                case "cancelled":
                case "canceled":
                    // never_subscribed leads to onboarding; both spellings of cancelled lead to
                    // reactivation.
                    UIUtils.goUserLoggedInNoSub(context, user);
                    break;
                case "paused":
                    // Reactivation starts after the switch, carrying "paused".
                    goReactivate = true;
                    break;
                default:
                    // Any other state depends on entitlements. Example: state "expired" with none
                    // leads to reactivation with "expired"; the same state with one entitlement
                    // leads home.
                    if (user.getEntitlements() == null || user.getEntitlements().size() <= 0) {
                        UIUtils.goUserLoggedInNoSub(context, user);
                    } else {
                        BaseUIUtils.INSTANCE.goHomeTop(context);
                    }

                    break;
            }

            if (goReactivate) {
                UIUtils.goReactivate(context, user.getState());
            }
        } else if (user != null) {
            // A user with a null state ends up in onboarding through goUserLoggedInNoSub.
            UIUtils.goUserLoggedInNoSub(context, user);
        } else {
            // With no user at all, navigation goes to get-started cleared to the top.
            UIUtils.goGetStartedTop(context);
        }
    }

    /**
     * palette must be non-null. Swatches are tried in a fixed order: dark vibrant, dark muted,
     * vibrant, muted, light vibrant, light muted. The first one present is returned, or null when
     * none is. Example: a palette with only muted and light vibrant swatches returns the muted
     * one.
     */
    public static Palette.Swatch getSwatchFromPalette(Palette palette) {
        Palette.Swatch swatch = null;

        if (palette.getDarkVibrantSwatch() != null) {
            swatch =  palette.getDarkVibrantSwatch();
        } else if (palette.getDarkMutedSwatch() != null) {
            swatch = palette.getDarkMutedSwatch();
        } else if (palette.getVibrantSwatch() != null) {
            swatch =  palette.getVibrantSwatch();
        } else if (palette.getMutedSwatch() != null) {
            swatch = palette.getMutedSwatch();
        } else if (palette.getLightVibrantSwatch() != null) {
            swatch =  palette.getLightVibrantSwatch();
        } else if (palette.getLightMutedSwatch() != null) {
            swatch = palette.getLightMutedSwatch();
        }

        return swatch;
    }

}

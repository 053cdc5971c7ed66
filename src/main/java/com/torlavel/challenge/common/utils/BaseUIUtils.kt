/*
 * Starts the app's background services and screens through intents, and provides small view and
 * text helpers. Each play, stop, timecode update and complete call first reads the stored user
 * from the default shared preferences. It sends nothing unless that user exists and is an active
 * subscriber. Screening variants send a "screeningId" extra and workout-session variants an "id"
 * extra, both alongside "timecode". Playlist lookups pass a Workout as Gson JSON under "video".
 * The object's only state is a private period-label map that it only reads, so its calls can come
 * in any order.
 */
package com.torlavel.challenge.common.utils

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.annotation.IdRes
import android.support.v4.app.FragmentManager
import android.text.Spanned
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.Toast

import com.torlavel.challenge.R
import com.torlavel.challenge.common.PreviewPlayerActivity
import com.torlavel.challenge.common.UpsellActivity
import com.torlavel.challenge.common.WebviewActivity
import com.torlavel.challenge.common.frag.ErrorFragment
import com.torlavel.challenge.common.model.Track
import com.torlavel.challenge.common.model.Workout
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.UpdateToolbarHeightEvent
import com.torlavel.challenge.common.service.CompletePlaylistService
import com.torlavel.challenge.common.service.GetPlaylistAndVideoEventsService
import com.torlavel.challenge.common.service.PlayPlaylistService
import com.torlavel.challenge.common.service.SelectAlternatePlaylistAndGetEventsService
import com.torlavel.challenge.common.service.SelectTrackService
import com.torlavel.challenge.common.service.StopWorkoutService
import com.torlavel.challenge.common.service.UpdateTimecodeService
import com.google.gson.Gson

object BaseUIUtils {

    /**
     * Keys must match exactly and are case-sensitive, so "Monthly" finds nothing here and gets the
     * fallback in getPeriodLabelByPeriodicity.
     */
    private val mPeriodMap = hashMapOf(
            "monthly" to "month",
            "yearly" to "year",
            "halfyearly" to "six months",
            "quarterly" to "three months")
    private val TAG = "BaseUIUtils"

    fun playDB365Service(context:Context, screeningId: String, timecode: Int) {

        val user = Utils.getUser(PreferenceManager.getDefaultSharedPreferences(context))
        // The same guard recurs in every tracking method below; a null user and an inactive
        // subscriber are treated alike, and no intent is built for either.
        if (user == null || !user.isActiveSubscriber) {
            return
        }


        val playIntent = Intent(context, PlayPlaylistService::class.java)
        playIntent.putExtra("screeningId", screeningId)
        playIntent.putExtra("timecode", timecode)
        context.startService(playIntent)

    }

    /**
     * Mirrors playDB365Service but keys the session by "id", so PlayPlaylistService receives
     * exactly one of "id" or "screeningId" from these two callers.
     */
    fun sendWorkoutSessionPlayActionService(context: Context, id: String, timecode: Int) {

        val user = Utils.getUser(PreferenceManager.getDefaultSharedPreferences(context))
        if (user == null || !user.isActiveSubscriber) {
            return
        }


        val playIntent = Intent(context, PlayPlaylistService::class.java)
        playIntent.putExtra("id", id)
        playIntent.putExtra("timecode", timecode)
        context.startService(playIntent)

    }

    fun stopDB365PlaylistService(context:Context, screeningId: String, timecode: Int) {
        val user = Utils.getUser(PreferenceManager.getDefaultSharedPreferences(context))
        if (user == null || !user.isActiveSubscriber) {
            return
        }

        // The stopping position travels as "timecode" so StopWorkoutService knows where playback
        // ended.
        val stopIntent = Intent(context, StopWorkoutService::class.java)
        stopIntent.putExtra("screeningId", screeningId)
        stopIntent.putExtra("timecode", timecode)
        context.startService(stopIntent)

    }

    fun stopWorkoutSessionService(context: Context, id: String, timecode: Int) {
        val user = Utils.getUser(PreferenceManager.getDefaultSharedPreferences(context))
        if (user == null || !user.isActiveSubscriber) {
            return
        }

        Log.e("stopWorkoutSessionService", "Timecode: $timecode")
        val stopIntent = Intent(context, StopWorkoutService::class.java)
        stopIntent.putExtra("id", id)
        stopIntent.putExtra("timecode", timecode)
        context.startService(stopIntent)
    }

    fun updateDB365TimecodePlaylistService(context: Context, screeningId: String, timecode: Int) {
        val user = Utils.getUser(PreferenceManager.getDefaultSharedPreferences(context))
        if (user == null || !user.isActiveSubscriber) {
            return
        }

        val updateIntent = Intent(context, UpdateTimecodeService::class.java)
        updateIntent.putExtra("screeningId", screeningId)
        updateIntent.putExtra("timecode", timecode)
        context.startService(updateIntent)

    }

    fun updateWorkoutSessionTimecodeService(context: Context, id: String, timecode: Int) {
        // This log runs before the subscriber check, so it is written even when no intent is sent.
        Log.e("updateTimecodeService", "Timecode: $timecode")
        val user = Utils.getUser(PreferenceManager.getDefaultSharedPreferences(context))
        if (user == null || !user.isActiveSubscriber) {
            return
        }

        val updateIntent = Intent(context, UpdateTimecodeService::class.java)
        updateIntent.putExtra("id", id)
        updateIntent.putExtra("timecode", timecode)
        context.startService(updateIntent)
    }

    /**
     * JvmOverloads gives Java callers a two-argument overload that uses the default of -1.
     */
    @JvmOverloads
    fun completeDB365Service(context: Context, screeningId: String, timecode: Int = -1) {

        val user = Utils.getUser(PreferenceManager.getDefaultSharedPreferences(context))
        if (user == null || !user.isActiveSubscriber) {
            return
        }

        val completeIntent = Intent(context, CompletePlaylistService::class.java)
        completeIntent.putExtra("screeningId", screeningId)
        // -1 means "no timecode": the extra is left off entirely rather than sent as -1, so
        // completeDB365Service(ctx, "s1") sends only "screeningId".
        if (timecode != -1) {
            completeIntent.putExtra("timecode", timecode)
        }

        context.startService(completeIntent)

    }

    /**
     * With no default here, callers must pass -1 themselves to omit the timecode.
     */
    fun completeWorkoutSessionService(context: Context, id: String, timecode: Int) {

        val user = Utils.getUser(PreferenceManager.getDefaultSharedPreferences(context))
        if (user == null || !user.isActiveSubscriber) {
            return
        }

        val completeIntent = Intent(context, CompletePlaylistService::class.java)
        completeIntent.putExtra("id", id)

        if (timecode != -1) {
            completeIntent.putExtra("timecode", timecode)
        }
        context.startService(completeIntent)
    }

    /**
     * This method has no subscriber check, and a null video still starts the service, just without
     * a "video" extra.
     */
    fun startGetPlaylistAndVideoEventsService(context: Context,video: Workout?) {
        val svcIntent = Intent(context, GetPlaylistAndVideoEventsService::class.java)
        if (video != null) {
            // The Workout is serialized to a JSON string so it fits a String extra, and the
            // receiving service must parse it back.
            svcIntent.putExtra("video", Gson().toJson(video))
        }
        context.startService(svcIntent)
    }

    fun selectAlternatePlaylistAndVideoEventsService(context: Context, video: Workout) {
        val svcIntent = Intent(context, SelectAlternatePlaylistAndGetEventsService::class.java)
        svcIntent.putExtra("video", Gson().toJson(video))
        context.startService(svcIntent)
    }

    fun goSelectTrack(context: Context, id: Int) {
        val svcIntent = Intent(context, SelectTrackService::class.java)
        svcIntent.putExtra("id", id)
        context.startService(svcIntent)
    }


    /**
     * Sends the same "id" extra as the Int overload, taken from track.id.
     */
    fun goSelectTrack(context: Context, track: Track) {

        val svcIntent = Intent(context, SelectTrackService::class.java)
        svcIntent.putExtra("id", track.id)
        context.startService(svcIntent)

    }

    fun goHomeTop(context: Context) {
        val i = Intent()
        // The activity is named by package and class strings rather than a class reference.
        i.setClassName("com.torlavel.challenge", "com.torlavel.challenge.phone.HomeActivity")
        // If HomeActivity is already in the task, the activities above it are finished and the
        // existing instance receives this intent instead of a new one being created.
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        context.startActivity(i)
    }

    fun goHomeJustPurchased(context: Context) {
        val i = Intent()
        i.setClassName("com.torlavel.challenge", "com.torlavel.challenge.phone.HomeActivity")
        // NEW_TASK with CLEAR_TASK discards the whole current task, so HomeActivity becomes its
        // only activity and Back cannot return to earlier screens.
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(i)
    }

    fun goUpgradeJustPurchased(context: Context) {
        val i = Intent(context, UpsellActivity::class.java)
        // The same task-clearing flags apply here, and the extra marks the upsell as the secondary
        // offer.
        i.putExtra(Constants.getInstance().KEY_IS_SECONDARY_OFFER, true)
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(i)

    }

    fun goUpsell(context: Context) {
        val i = Intent(context, UpsellActivity::class.java)
        context.startActivity(i)
    }

    fun goPreviewUrl(context: Context, url: String) {
        // TextUtils.isEmpty also treats null as empty, but url is non-null here, so only ""
        // reaches the toast.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(context, "Sorry this video is not available", Toast.LENGTH_SHORT).show()
        } else {
            val i = Intent(context, PreviewPlayerActivity::class.java)
            i.putExtra(Constants.getInstance().URL, url)
            context.startActivity(i)
        }
    }

    fun goUrl(context: Context, url: String) {
        // The system picks the handling app from the URI; an http link, for example, usually opens
        // a browser.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        context.startActivity(intent)
    }

    fun displayErrorFragment(@IdRes contentId: Int, manager: FragmentManager) {
        // Whatever fragment occupies contentId is replaced by a fresh ErrorFragment. The
        // transaction is not added to the back stack, and commit() schedules it rather than
        // running it at once.
        val frag = ErrorFragment.newInstance()
        val ft = manager.beginTransaction()
        // The four animations are, in order, enter, exit, pop-enter and pop-exit.
        ft.setCustomAnimations(
                R.anim.slide_in_left,
                R.anim.slide_out_left,
                R.anim.slide_in_right,
                R.anim.slide_out_right)
                .replace(contentId, frag)
                .commit()
    }

    /**
     * Posts an UpdateToolbarHeightEvent with the toolbar elevation, or 0 when not floating.
     */
    fun setToolbarFloating(context: Context, floating: Boolean) {
        val events = BusProvider.getInstance()
        val heightDp = if (floating)
            // getDimension returns pixels scaled for the screen density, so a 4dp resource on a
            // density-2.0 screen becomes 8 after rounding.
            Math.round(context.resources.getDimension(R.dimen.toolbar_elevation_dp))
        else
            0
        events.post(UpdateToolbarHeightEvent(heightDp))
    }

    /**
     * This reads the current configuration, so the answer changes after a rotation.
     */
    fun isLandscape(context: Context): Boolean =
            context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    fun goUrlInApp(context: Context, url: String) {
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(context, "Sorry something went wrong", Toast.LENGTH_SHORT).show()
        } else {
            var i = Intent(context, WebviewActivity::class.java)
            val b = Bundle()
            // The URL uses the same Constants key as goPreviewUrl, sent through a Bundle rather
            // than putExtra.
            b.putString(Constants.getInstance().URL, url)
            i.putExtras(b)
            context.startActivity(i)
        }
    }

    // Sets up the clickable Terms of Service link in the disclaimer
    fun getClickableDisclaimer(ctx: Context, disclaimer: String): SpannableString {
        val ss = SpannableString(disclaimer)

        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // The link is looked up when the user clicks, not when the span is built.
                val link = Constants.getInstance().httpTerms()
                goUrlInApp(ctx, link)
            }
        }
        // The disclaimer is expected to contain the exact, case-sensitive phrase, and only its
        // first occurrence is linked. 16 is the phrase's length, so with the phrase at index 10
        // the span covers 10 to 26.
        ss.setSpan(clickableSpan, disclaimer.indexOf("Terms of Service"), disclaimer.indexOf("Terms of Service") + 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The same range is coloured so that the clickable text stands out.
        ss.setSpan(ForegroundColorSpan(ctx.resources.getColor(R.color.db_blaze)), disclaimer.indexOf("Terms of Service"), disclaimer.indexOf("Terms of Service") + 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        return ss
    }

    fun setViewVisible(view: View, visible: Boolean) {
        if (visible) {
            view.setVisibility(View.VISIBLE)
        } else {
            // GONE rather than INVISIBLE, so the hidden view also gives up its layout space.
            view.setVisibility(View.GONE)
        }
    }

    /**
     * For example, "yearly" gives "year", while an unknown key such as "weekly" gives "billing
     * cycle".
     */
    fun getPeriodLabelByPeriodicity(periodicity: String) = mPeriodMap.get(periodicity) ?: "billing cycle"

}

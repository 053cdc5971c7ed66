/*
 * Plays one video, whose URL comes from the launching intent, in an ExoPlayer bound to the
 * layout's player view. onCreate reads the URL extra, looks up the view and then builds and
 * prepares the player, so the view lookup has to come before initializeMediaPlayer. onStart posts
 * a screen analytics event on the shared bus each time the screen becomes visible. onDestroy
 * releases the player. The ExoPlayer.EventListener callbacks at the end of the class have empty
 * bodies.
 */
package com.torlavel.challenge.common;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.otto.AnalyticsEvent;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.utils.Constants;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class FirePromoVideoActivity extends FragmentActivity implements ExoPlayer.EventListener  {
    SimpleExoPlayerView mExoplayerView;
    /**
     * Player owned by this activity; it is created in initializeMediaPlayer and released and
     * cleared in onDestroy.
     */
    SimpleExoPlayer mExoplayer;
    /**
     * Media URL taken from the intent extra; it stays null when the intent has no extras or lacks
     * the key.
     */
    String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fire_promo_player);

        // getExtras returns null when the intent carries no extras, hence the outer check; the
        // inner key check leaves mUrl untouched when the URL key is absent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(Constants.getInstance().INTENT_PLAY_KEY_URL)) {
                mUrl = extras.getString(Constants.getInstance().INTENT_PLAY_KEY_URL);
            }
        }

        // The view has to be looked up before initializeMediaPlayer, which attaches the new player
        // to it.
        mExoplayerView = (SimpleExoPlayerView) findViewById(R.id.simple_exoplayer_view);
        initializeMediaPlayer();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the screen by its simple class name each time the activity starts, including
        // when it returns from the background.
        BusProvider.getInstance().post(
                new AnalyticsEvent(FirePromoVideoActivity.class.getSimpleName(),
                        AnalyticsEvent.Type.SCREEN)
        );
    }

    @Override
    protected void onDestroy() {
        // The null check together with the reset means release runs at most once here and no
        // reference to a released player is kept.
        if (mExoplayer != null) {
            mExoplayer.release();
            mExoplayer = null;
        }
        super.onDestroy();
    }

    /**
     * Builds the playback chain. A bandwidth meter feeds adaptive track selection, which the
     * default track selector uses. With default buffering from DefaultLoadControl, the factory
     * creates the player, which is stored, attached to the view and prepared with an
     * extractor-based source for mUrl.
     */
    private void initializeMediaPlayer() {
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);

        TrackSelector trackSelector =
                new DefaultTrackSelector( videoTrackSelectionFactory);

        LoadControl loadControl = new DefaultLoadControl();
        SimpleExoPlayer player =
                ExoPlayerFactory.newSimpleInstance(this, trackSelector, loadControl);
        mExoplayer = player;

        mExoplayerView.setPlayer(player);

        // The data source factory sends a user-agent string built by Util.getUserAgent from the
        // app's package information and the given name.
        DataSource.Factory dataSourceFactory =
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Daily Burn"));

        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        // The two trailing nulls are the event handler and the listener, so this source reports no
        // load events to the activity.
        MediaSource videoSource = new ExtractorMediaSource(Uri.parse(mUrl),
                dataSourceFactory, extractorsFactory, null, null);

        // prepare starts loading and buffering the source asynchronously. The player reports its
        // progress through its own state rather than through this call.
        player.prepare(videoSource);
    }

    /**
     * The callbacks required by ExoPlayer.EventListener follow, each with an empty body.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onPositionDiscontinuity() {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }
}

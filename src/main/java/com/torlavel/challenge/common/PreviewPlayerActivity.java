/*
 * Plays a video URL taken from the launching intent in a VideoView with standard media controls,
 * and closes the screen when playback completes. onCreate sets the URI, attaches the controller
 * and starts playback. onStart posts a screen analytics event on the bus, and onPause pauses the
 * video.
 */
package com.torlavel.challenge.common;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.otto.AnalyticsEvent;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.utils.Constants;

public class PreviewPlayerActivity extends FragmentActivity {
    VideoView mVideoView;
    String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_player);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(Constants.getInstance().INTENT_PLAY_KEY_URL)) {
                // The URL is read only if the extras exist and contain the key.
                url = extras.getString(Constants.getInstance().INTENT_PLAY_KEY_URL);
            }
        }

        mVideoView = (VideoView) findViewById(R.id.myvideoview);
        mVideoView.setVideoURI(Uri.parse(url));
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.requestFocus();
        // start may be called right after setting the URI because VideoView defers actual playback
        // until the media has been prepared.
        mVideoView.start();

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // Called when played video completes
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Finishing on completion returns the user to the previous screen without any
                // extra tap.
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        BusProvider.getInstance().post(
                new AnalyticsEvent(PreviewPlayerActivity.class.getSimpleName(),
                        AnalyticsEvent.Type.SCREEN)
        );
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here stops sound and playback while the activity is not in the foreground.
        mVideoView.pause();
    }
}

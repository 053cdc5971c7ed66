/*
 * Reacts to the Feed.fm player's availability callbacks on behalf of an AudioService. Once the
 * player is available, it builds play, unhandled-error and out-of-music listeners, stores each in
 * a service field and registers it on the service's mFeedPlayer. It then applies the music volume
 * and, when background music is enabled, tunes to the station of the first workout-session event
 * and starts playback. Each song start posts a SongMetadataInfoEvent for display and a
 * FEED_SONG_CHANGED analytics event. Any failure path posts a FEED_ERROR event and calls
 * prepareFallBackRemoteSource.
 */
package com.torlavel.challenge.phone.player

import com.torlavel.challenge.common.model.TorlaVelEvent
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.SendTorlavelEvent
import com.torlavel.challenge.phone.otto.SongMetadataInfoEvent

import fm.feed.android.playersdk.FeedAudioPlayer
import fm.feed.android.playersdk.FeedException
import fm.feed.android.playersdk.models.Play

import java.util.HashMap

/**
 * Feed FM inner class.
 */
internal class FeedFmAvailabilityListener(private val service: AudioService) : FeedAudioPlayer.AvailabilityListener {

    override fun onPlayerAvailable(player: FeedAudioPlayer) {
        service.mPlayListener = object : FeedAudioPlayer.PlayListener {
            override fun onPlayStarted(play: Play?) {
                // Any missing piece of the play becomes a null title, artist or album instead of
                // failing.
                BusProvider.getInstance().post(SongMetadataInfoEvent(play?.audioFile?.track?.title, play?.audioFile?.artist?.name, play?.audioFile?.release?.title))

                val params = HashMap<String, String>()
                params.put("workout_id", service.mId ?: "Unknown")
                params.put("song_title", play?.audioFile?.track?.title ?: "Unknown")
                // The station name is chosen in order: the play's own station, then the tags of
                // the service's current session event, then "Unknown". For example, with no
                // station on the play and mCurrWorkoutSessionIndex 2, it uses events[2].tags.
                params.put("feed_station", play?.station?.name ?: service.mWorkoutSession?.events?.get(service.mCurrWorkoutSessionIndex)?.tags ?: "Unknown")
                params.put("workout_session_id", service.mWorkoutSession?.workoutSessionId ?: "Unknown")
                val event = TorlaVelEvent(TorlaVelEvent.Type.FEED_SONG_CHANGED.type, params)
                BusProvider.getInstance().post(SendTorlavelEvent(event, null))
            }

            override fun onProgressUpdate(play: Play?, elapsed: Float, total: Float) {

            }

            override fun onSkipStatusChanged(canSkip: Boolean) {

            }
        }
        // The listener is registered on the service's mFeedPlayer, not on the player argument; if
        // that field is null, nothing is registered.
        service.mFeedPlayer?.addPlayListener(service.mPlayListener)

        service.mUnhandledErrorListener = object : FeedAudioPlayer.UnhandledErrorListener {
            override fun onUnhandledError(exception: FeedException) {
                val event = TorlaVelEvent(TorlaVelEvent.Type.FEED_ERROR.type, service.buildFeedErrorEventParams(exception.message))
                BusProvider.getInstance().post(SendTorlavelEvent(event, null))
                // After reporting the error, playback is handed to the fallback source.
                service.prepareFallBackRemoteSource()
            }
        }
        service.mFeedPlayer?.addUnhandledErrorListener(service.mUnhandledErrorListener)

        service.mOutOfMusicListener = object : FeedAudioPlayer.OutOfMusicListener {
            override fun onOutOfMusic() {
                val event = TorlaVelEvent(TorlaVelEvent.Type.FEED_ERROR.type, service.buildFeedErrorEventParams("Out of Music"))
                BusProvider.getInstance().post(SendTorlavelEvent(event, null))
                service.prepareFallBackRemoteSource()
            }
        }
        service.mFeedPlayer?.addOutOfMusicListener(service.mOutOfMusicListener)

        // Volume is set before any play() so the first track starts at the configured level.
        service.updateMusicVolume()

        // Start playing music
        if (service.mBackgroundMusicState == AudioService.BackgroundMusicState.ENABLED) {
            // Tunes to the station for the first session event (index 0) before playing.
            service.mWorkoutSession?.events?.get(0)?.let { service.switchStation(it) }
            service.mFeedPlayer?.play()
        }
    }

    override fun onPlayerUnavailable(e: Exception) {
        // Reported the same way as a runtime error, so a player that never becomes available also
        // ends in the fallback source.
        val event = TorlaVelEvent(TorlaVelEvent.Type.FEED_ERROR.type, service.buildFeedErrorEventParams(e.message))
        BusProvider.getInstance().post(SendTorlavelEvent(event, null))
        service.prepareFallBackRemoteSource()
    }
}

// Stand-in for the Feed.fm player SDK's FeedAudioPlayer (fm.feed.android.playersdk), which no registry serves here.
// There is no music service behind it and it plays nothing: it keeps the player's state (stations, active station,
// current play, playing/paused, volume, elapsed time) and calls back the listeners the app registers.
//
// Init answers on the main looper, as the real player answers after its server call: AVAILABLE with the stations a
// test gave to provideStations(...) before the player was created, otherwise UNAVAILABLE (nothing here can supply
// stations). Test hooks: provideStations, getLastInstance, advancePlayback, reportUnhandledError.
package fm.feed.android.playersdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fm.feed.android.playersdk.models.AudioFile;
import fm.feed.android.playersdk.models.Play;
import fm.feed.android.playersdk.models.Station;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedAudioPlayer {

    public enum State {
        UNINITIALIZED, UNAVAILABLE, READY_TO_PLAY, PLAYING, PAUSED
    }

    public interface AvailabilityListener {
        void onPlayerAvailable(FeedAudioPlayer player);

        void onPlayerUnavailable(Exception e);
    }

    public interface PlayListener {
        void onPlayStarted(Play play);

        void onProgressUpdate(Play play, float elapsedTime, float duration);

        void onSkipStatusChanged(boolean canSkip);
    }

    public interface UnhandledErrorListener {
        void onUnhandledError(FeedException exception);
    }

    public interface OutOfMusicListener {
        void onOutOfMusic();
    }

    private static List<Station> sProvidedStations;
    private static FeedAudioPlayer sLastInstance;

    private final List<Station> mStations = new ArrayList<>();
    private final Map<Station, Integer> mPlayedCounts = new HashMap<>();
    private final List<PlayListener> mPlayListeners = new ArrayList<>();
    private final List<UnhandledErrorListener> mUnhandledErrorListeners = new ArrayList<>();
    private final List<OutOfMusicListener> mOutOfMusicListeners = new ArrayList<>();

    private State mState = State.UNINITIALIZED;
    private Station mActiveStation;
    private Play mCurrentPlay;
    private float mElapsedTime;
    private float mVolume = 1f;

    public FeedAudioPlayer(Context context, String token, String secret, final AvailabilityListener listener) {
        sLastInstance = this;
        final List<Station> stations = sProvidedStations != null
                ? new ArrayList<>(sProvidedStations) : new ArrayList<Station>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (stations.isEmpty()) {
                    mState = State.UNAVAILABLE;
                    listener.onPlayerUnavailable(new FeedException("No stations available"));
                } else {
                    mStations.addAll(stations);
                    mActiveStation = stations.get(0);
                    mState = State.READY_TO_PLAY;
                    listener.onPlayerAvailable(FeedAudioPlayer.this);
                }
            }
        });
    }

    /**
     * Test hook: the stations that players created from now on offer. Null or empty makes them report unavailable.
     */
    public static void provideStations(List<Station> stations) {
        sProvidedStations = stations != null ? new ArrayList<>(stations) : null;
    }

    /** Test hook: the player most recently created, or null. */
    public static FeedAudioPlayer getLastInstance() {
        return sLastInstance;
    }

    public List<Station> getStationList() {
        return Collections.unmodifiableList(mStations);
    }

    public Station getActiveStation() {
        return mActiveStation;
    }

    /**
     * Tunes to the station. A null or unchanged station changes nothing. While playing, the new station's next song
     * starts; while paused, the paused song is dropped and the next play() starts the new station.
     */
    public void setActiveStation(Station station, boolean withCrossfade) {
        if (station == null || station == mActiveStation) {
            return;
        }
        mActiveStation = station;
        if (mState == State.PLAYING) {
            startNextPlay();
        } else if (mState == State.PAUSED) {
            mCurrentPlay = null;
            mElapsedTime = 0f;
            mState = State.READY_TO_PLAY;
        }
    }

    public State getState() {
        return mState;
    }

    public Play getCurrentPlay() {
        return mCurrentPlay;
    }

    public float getElapsedTime() {
        return mElapsedTime;
    }

    public float getVolume() {
        return mVolume;
    }

    public void setVolume(float volume) {
        mVolume = volume;
    }

    /** Resumes a paused song or starts the active station's next one. Ignored until the player is available. */
    public void play() {
        if (mState == State.PAUSED) {
            mState = State.PLAYING;
        } else if (mState == State.READY_TO_PLAY) {
            startNextPlay();
        }
    }

    public void pause() {
        if (mState == State.PLAYING) {
            mState = State.PAUSED;
        }
    }

    /** Drops the current song; the next play() starts the active station's next one. */
    public void stop() {
        if (mState == State.PLAYING || mState == State.PAUSED) {
            mCurrentPlay = null;
            mElapsedTime = 0f;
            mState = State.READY_TO_PLAY;
        }
    }

    /**
     * Test hook: moves the current song on by the given seconds while playing and reports the progress. At the end of
     * the song the station's next one starts, or the out-of-music listeners are called when it has none left.
     */
    public void advancePlayback(float seconds) {
        if (mState != State.PLAYING || mCurrentPlay == null) {
            return;
        }
        float duration = mCurrentPlay.getAudioFile().getDurationInSeconds();
        mElapsedTime = Math.min(mElapsedTime + seconds, duration);
        Play play = mCurrentPlay;
        for (PlayListener listener : new ArrayList<>(mPlayListeners)) {
            listener.onProgressUpdate(play, mElapsedTime, duration);
        }
        if (mElapsedTime >= duration && mCurrentPlay == play && mState == State.PLAYING) {
            startNextPlay();
        }
    }

    /** Test hook: a playback failure the player cannot recover from; the current song is dropped. */
    public void reportUnhandledError(FeedException exception) {
        if (mState == State.PLAYING || mState == State.PAUSED) {
            mCurrentPlay = null;
            mElapsedTime = 0f;
            mState = State.READY_TO_PLAY;
        }
        for (UnhandledErrorListener listener : new ArrayList<>(mUnhandledErrorListeners)) {
            listener.onUnhandledError(exception);
        }
    }

    public void addPlayListener(PlayListener listener) {
        if (listener != null && !mPlayListeners.contains(listener)) {
            mPlayListeners.add(listener);
        }
    }

    public void removePlayListener(PlayListener listener) {
        mPlayListeners.remove(listener);
    }

    public void addUnhandledErrorListener(UnhandledErrorListener listener) {
        if (listener != null && !mUnhandledErrorListeners.contains(listener)) {
            mUnhandledErrorListeners.add(listener);
        }
    }

    public void removeUnhandledErrorListener(UnhandledErrorListener listener) {
        mUnhandledErrorListeners.remove(listener);
    }

    public void addOutOfMusicListener(OutOfMusicListener listener) {
        if (listener != null && !mOutOfMusicListeners.contains(listener)) {
            mOutOfMusicListeners.add(listener);
        }
    }

    public void removeOutOfMusicListener(OutOfMusicListener listener) {
        mOutOfMusicListeners.remove(listener);
    }

    private void startNextPlay() {
        List<AudioFile> songs = mActiveStation.getAudioFiles();
        Integer played = mPlayedCounts.get(mActiveStation);
        int index = played != null ? played : 0;
        mElapsedTime = 0f;
        if (index >= songs.size()) {
            mCurrentPlay = null;
            mState = State.READY_TO_PLAY;
            for (OutOfMusicListener listener : new ArrayList<>(mOutOfMusicListeners)) {
                listener.onOutOfMusic();
            }
            return;
        }
        mPlayedCounts.put(mActiveStation, index + 1);
        Play play = new Play(mActiveStation, songs.get(index));
        mCurrentPlay = play;
        mState = State.PLAYING;
        for (PlayListener listener : new ArrayList<>(mPlayListeners)) {
            listener.onPlayStarted(play);
        }
        for (PlayListener listener : new ArrayList<>(mPlayListeners)) {
            listener.onSkipStatusChanged(true);
        }
    }
}

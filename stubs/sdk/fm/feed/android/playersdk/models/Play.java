// Stand-in for the Feed.fm player SDK's Play model (fm.feed.android.playersdk.models), which no registry serves here.
// A play is one song from one station.
package fm.feed.android.playersdk.models;

public class Play {

    private final Station mStation;
    private final AudioFile mAudioFile;

    public Play(Station station, AudioFile audioFile) {
        mStation = station;
        mAudioFile = audioFile;
    }

    public Station getStation() {
        return mStation;
    }

    public AudioFile getAudioFile() {
        return mAudioFile;
    }
}

// Stand-in for the Feed.fm player SDK's AudioFile model (fm.feed.android.playersdk.models), which no registry serves
// here. It holds a song's metadata and length; there is no audio behind it.
package fm.feed.android.playersdk.models;

public class AudioFile {

    private final Track mTrack;
    private final Artist mArtist;
    private final Release mRelease;
    private final float mDurationInSeconds;

    public AudioFile(Track track, Artist artist, Release release, float durationInSeconds) {
        mTrack = track;
        mArtist = artist;
        mRelease = release;
        mDurationInSeconds = durationInSeconds;
    }

    public Track getTrack() {
        return mTrack;
    }

    public Artist getArtist() {
        return mArtist;
    }

    public Release getRelease() {
        return mRelease;
    }

    public float getDurationInSeconds() {
        return mDurationInSeconds;
    }
}

// Stand-in for the Feed.fm player SDK's Track model (fm.feed.android.playersdk.models), which no registry serves here.
package fm.feed.android.playersdk.models;

public class Track {

    private final String mTitle;

    public Track(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}

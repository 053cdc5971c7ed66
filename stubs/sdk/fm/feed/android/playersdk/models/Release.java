// Stand-in for the Feed.fm player SDK's Release (album) model (fm.feed.android.playersdk.models), which no registry
// serves here.
package fm.feed.android.playersdk.models;

public class Release {

    private final String mTitle;

    public Release(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}

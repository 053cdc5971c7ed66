// Stand-in for the Feed.fm player SDK's Artist model (fm.feed.android.playersdk.models), which no registry serves here.
package fm.feed.android.playersdk.models;

public class Artist {

    private final String mName;

    public Artist(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}

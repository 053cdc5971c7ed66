// Stand-in for the Feed.fm player SDK's FeedException (fm.feed.android.playersdk), which no registry serves here.
// Only its message is read by the app.
package fm.feed.android.playersdk;

public class FeedException extends Exception {

    public FeedException(String message) {
        super(message);
    }
}

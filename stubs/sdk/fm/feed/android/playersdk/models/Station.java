// Stand-in for the Feed.fm player SDK's Station model (fm.feed.android.playersdk.models), which no registry serves
// here. A station is a name and the songs it will play, in order.
package fm.feed.android.playersdk.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Station {

    private final String mName;
    private final List<AudioFile> mAudioFiles;

    public Station(String name, List<AudioFile> audioFiles) {
        mName = name;
        mAudioFiles = audioFiles != null ? new ArrayList<>(audioFiles) : new ArrayList<AudioFile>();
    }

    public String getName() {
        return mName;
    }

    public List<AudioFile> getAudioFiles() {
        return Collections.unmodifiableList(mAudioFiles);
    }
}

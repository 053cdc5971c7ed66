// Stand-in for Firebase Crash Reporting's FirebaseCrash (com.google.firebase.crash), which no registry serves here.
// It reports nothing: it keeps the last logged messages in memory. Test hook: getLoggedMessages().
package com.google.firebase.crash;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FirebaseCrash {

    private static final int MAX_ENTRIES = 100;

    private static final LinkedList<String> sMessages = new LinkedList<>();

    private FirebaseCrash() {
    }

    public static synchronized void log(String msg) {
        sMessages.addLast(msg);
        if (sMessages.size() > MAX_ENTRIES) {
            sMessages.removeFirst();
        }
    }

    /** Test hook: the last logged messages, oldest first. */
    public static synchronized List<String> getLoggedMessages() {
        return new ArrayList<>(sMessages);
    }
}

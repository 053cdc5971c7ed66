// Stand-in for Crashlytics (com.crashlytics.android), which no registry serves here. It reports nothing: it keeps the
// last logged messages and exceptions in memory. Test hooks: getLoggedMessages(), getLoggedExceptions().
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Crashlytics extends Kit {

    private static final int MAX_ENTRIES = 100;

    private static final LinkedList<String> sMessages = new LinkedList<>();
    private static final LinkedList<Throwable> sExceptions = new LinkedList<>();

    public static synchronized void log(String msg) {
        keep(sMessages, msg);
    }

    /** Also writes the message to logcat, at the given priority. */
    public static synchronized void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
        keep(sMessages, tag + ": " + msg);
    }

    /** A null throwable is ignored. */
    public static synchronized void logException(Throwable throwable) {
        if (throwable != null) {
            keep(sExceptions, throwable);
        }
    }

    /** Test hook: the last logged messages, oldest first. */
    public static synchronized List<String> getLoggedMessages() {
        return new ArrayList<>(sMessages);
    }

    /** Test hook: the last logged exceptions, oldest first. */
    public static synchronized List<Throwable> getLoggedExceptions() {
        return new ArrayList<>(sExceptions);
    }

    private static <T> void keep(LinkedList<T> entries, T entry) {
        entries.addLast(entry);
        if (entries.size() > MAX_ENTRIES) {
            entries.removeFirst();
        }
    }
}

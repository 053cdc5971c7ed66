/*
 * Holds the Application in a static field; get returns null until init is called.
 */
package com.brivirel.android.sessiontracker;

import android.app.Application;

public class AppContext {

    private static Application app;

    public static void init(Application app) {
        AppContext.app = app;
    }

    public static Application get() {
        return app;
    }
}

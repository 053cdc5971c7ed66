package com.torlavel.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlavel.challenge.common.TorlaVelChallenge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.TorlaVelServer;

/**
 * Starts the app the way Android does: the Application named in the manifest, then the activity of the manifest's
 * launcher intent, and prints the view tree that the screen shows. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void theLauncherShowsTheSplash() throws Exception {
        TorlaVelServer.start();
        assertTrue(RuntimeEnvironment.getApplication() instanceof TorlaVelChallenge);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        StringBuilder screen = new StringBuilder();
        print(activity.findViewById(android.R.id.content), "", screen);
        System.out.println(screen);
        assertEquals("com.torlavel.challenge.phone.SpotlightActivity", launcher.getName());
        assertTrue(screen.toString().contains("spotlight_url_selection_container"));
    }

    private static void print(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id made in code has no name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}

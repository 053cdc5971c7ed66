package com.torlavel.challenge;

import static com.torlavel.challenge.AppTestSupport.app;
import static com.torlavel.challenge.AppTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlavel.challenge.common.TorlaVelChallenge;
import com.torlavel.challenge.phone.GetStartedActivity;
import com.torlavel.challenge.phone.SpotlightActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way Android does: the Application named in the manifest, then the activity of the manifest's
 * launcher intent; runs the sync service that splash starts, as Android would, lets the splash route, and prints the
 * view tree of the screen it routes to. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void theLauncherRoutesANewDeviceToTheWelcomeScreen() throws Exception {
        server();
        assertTrue(app() instanceof TorlaVelChallenge);
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(SpotlightActivity.class.getName(), launch.getComponent().getClassName());
        Intent route = AccountJobsTest.launch();
        Class<? extends Activity> next = Class.forName(route.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(next, route).setup().get();

        StringBuilder screen = new StringBuilder();
        print(activity.findViewById(android.R.id.content), "", screen);
        System.out.println(screen);
        assertEquals(GetStartedActivity.class, next);
        assertTrue(screen.toString().contains("getstarted_terms_tv"));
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

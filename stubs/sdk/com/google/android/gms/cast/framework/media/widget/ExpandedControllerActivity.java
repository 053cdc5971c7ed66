// Stand-in for Play services cast framework's ExpandedControllerActivity: the full-screen cast
// controller the app subclasses. It renders nothing; the subclass adds its own menu.
package com.google.android.gms.cast.framework.media.widget;

import android.support.v7.app.AppCompatActivity;

public class ExpandedControllerActivity extends AppCompatActivity {
}

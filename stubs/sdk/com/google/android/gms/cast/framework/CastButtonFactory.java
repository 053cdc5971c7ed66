// Stand-in for Play services cast framework's CastButtonFactory: the route (cast) button is the
// menu's own item; no route chooser is attached, as there are no routes to pick.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public class CastButtonFactory {

    private CastButtonFactory() {
    }

    /**
     * Returns the menu's item with this id; throws IllegalArgumentException when there is none.
     */
    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null) {
            throw new IllegalArgumentException("menu has no item " + menuResourceId);
        }
        return item;
    }
}

/*
 * Expanded Cast controller screen that adds a menu with a Cast media route button on top of the
 * library's controller.
 */
package com.torlavel.challenge.phone

import android.view.Menu

import com.torlavel.challenge.R
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity

class TorlaVelExpandedControlsActivity : ExpandedControllerActivity() {
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.expanded_controller, menu)
        // Uses this activity as the context, where the other screens pass applicationContext.
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item)
        return true
    }
}

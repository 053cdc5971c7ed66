/*
 * Hosts one collection screen. onCreate makes the toolbar the action bar with an up arrow. Only on
 * a first creation does it put a SingleCollectionFragment, built from the intent's code, into the
 * container. The activity is on the Otto bus from onStart to onStop, so goWorkoutEvent receives
 * link clicks only in that window and passes them to UIUtils.handleLink with this activity.
 */
package com.torlavel.challenge.phone

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem

import com.torlavel.challenge.R
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.HandleLinkClick
import com.torlavel.challenge.phone.collections.SingleCollectionFragment
import com.torlavel.challenge.phone.utils.UIUtils
import com.squareup.otto.Subscribe

/**
 * Shows one audio collection, named by the "collection_code_key" extra, through
 * SingleCollectionFragment. Its items post HandleLinkClick, which this screen routes while it is
 * started, since Home is stopped beneath it.
 */
class CollectionActivity : AppCompatActivity() {

    var mToolbar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collection)
        mToolbar = findViewById(R.id.collection_toolbar) as Toolbar?
        setSupportActionBar(mToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // A missing extra gives null here, and that null is passed to newInstance unchanged.
            val code = intent.getStringExtra(COLLECTION_CODE_KEY)
            supportFragmentManager.beginTransaction()
                    .replace(R.id.collection_activity_container, SingleCollectionFragment.newInstance(code))
                    .commit()
        }
    }

    override fun onStart() {
        super.onStart()
        BusProvider.getInstance().register(this)
    }

    override fun onStop() {
        super.onStop()
        BusProvider.getInstance().unregister(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up arrow acts as back, returning to whatever screen lies beneath rather than
                // to a fixed parent.
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    @Subscribe
    fun goWorkoutEvent(event: HandleLinkClick) {
        UIUtils.handleLink(this, event.link, event.origin, event.originIdentifier)
    }

    companion object {
        /**
         * The key is private, so a caller building the intent has to repeat the same literal.
         */
        private const val COLLECTION_CODE_KEY = "collection_code_key"
    }
}

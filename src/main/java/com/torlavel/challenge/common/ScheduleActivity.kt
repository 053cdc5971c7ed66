/*
 * Screen that fetches a program's schedule URL through TorlaVel.getScheduleUrl and shows it in a
 * WebView with JavaScript enabled. onCreate sets up the toolbar, reads the program key from the
 * launching intent's extras and then starts the asynchronous request. The callback loads the
 * body's "url" entry, or shows an error fragment on failure. Both callback paths hide the progress
 * bar.
 */
package com.torlavel.challenge.common

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.webkit.WebView
import com.torlavel.challenge.R
import com.torlavel.challenge.common.api.TorlaVel
import com.torlavel.challenge.common.utils.BaseUIUtils
import com.torlavel.challenge.common.utils.Constants
import java.util.HashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ScheduleActivity : AppCompatActivity() {

    private var mProgramKey: String? = null
    private var mWebView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule)
        configureToolbar()
        mWebView = findViewById(R.id.schedule_webview) as WebView?
        mProgramKey = intent.extras.getString(Constants.getInstance().PROGRAM_KEY)
        // JavaScript is turned on before any URL is loaded, so page scripts run on the first load.
        if (mWebView != null && mWebView!!.settings != null) mWebView!!.settings.javaScriptEnabled = true
        TorlaVel.getScheduleUrl(applicationContext, mProgramKey, object : Callback<HashMap<String, String>> {
            override fun onResponse(call: Call<HashMap<String, String>>, response: Response<HashMap<String, String>>?) {
                // A null or unsuccessful response, a null body or a missing "url" entry leaves the
                // WebView unloaded, but the progress bar is still hidden below.
                if (response != null && response.isSuccessful) {
                    val map = response.body()
                    if (map != null) {
                        val webUrl = map.get("url")
                        if (webUrl != null && mWebView != null) mWebView!!.loadUrl(webUrl)
                    }
                }
                setProgressBarVisibile(false)
            }

            override fun onFailure(call: Call<HashMap<String, String>>, t: Throwable) {
                setProgressBarVisibile(false)
                BaseUIUtils.displayErrorFragment(R.id.schedule_error_container, supportFragmentManager)
            }
        })
    }

    private fun setProgressBarVisibile(value: Boolean) {
        // Looks the bar up by id and toggles it only when the layout contains that view.
        if (findViewById<android.view.View>(R.id.schedule_progress_bar) != null) BaseUIUtils.setViewVisible(findViewById(R.id.schedule_progress_bar), value)
    }

    private fun configureToolbar() {
        setSupportActionBar(findViewById(R.id.schedule_toolbar) as Toolbar?)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Schedule"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow behaves like the system back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}

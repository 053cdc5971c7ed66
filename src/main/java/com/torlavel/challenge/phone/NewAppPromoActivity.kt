/*
 * Promo screen for the app named by newPackageName: it checks once whether that package is
 * installed and labels the button open or download to match. A tap launches the app, or opens its
 * store page via a market URI, falling back to the web store page when nothing handles market
 * links.
 */
package com.torlavel.challenge.phone

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button

import com.torlavel.challenge.R

class NewAppPromoActivity : AppCompatActivity() {

    val newPackageName = "com.torlavel.home.workouts"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_app_promo)

        val btnDownload = findViewById<Button>(R.id.btn_download)
        // Captured once, so the click behaviour does not change if the app is installed while this
        // screen stays open.
        val newAppInstalled = isNewAppInstalled()
        btnDownload.setText(
            if (newAppInstalled) R.string.promo_action_open else R.string.promo_action_download
        )
        btnDownload.setOnClickListener {
            if (newAppInstalled) {
                startActivity(packageManager.getLaunchIntentForPackage(newPackageName))
                return@setOnClickListener
            }
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + newPackageName)))
            } catch (e: ActivityNotFoundException) {
                // Used when no installed activity handles the market scheme.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + newPackageName)))
            }
        }
    }

    private fun isNewAppInstalled(): Boolean {
        val pm = packageManager
        return try {
            // Throws NameNotFoundException when the package is absent, which becomes false.
            pm.getPackageInfo(newPackageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}

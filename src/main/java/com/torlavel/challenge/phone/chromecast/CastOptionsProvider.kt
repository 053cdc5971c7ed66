/*
 * Builds the Cast framework configuration: a media notification with playback-toggle and
 * stop-casting actions, an expanded-controller activity that the notification also targets, an
 * image picker for artwork, and session rules for reconnection, resuming and stopping the receiver
 * app. getCastOptions nests the notification options inside the media options, and those inside
 * the final CastOptions, so the builders must run in that order. No additional session providers
 * are returned.
 */
package com.torlavel.challenge.phone.chromecast

import android.content.Context

import com.torlavel.challenge.phone.TorlaVelExpandedControlsActivity
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.ImagePicker
import com.google.android.gms.cast.framework.media.NotificationOptions
import com.google.android.gms.common.images.WebImage

import java.util.Arrays

class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        // The int array holds indices into the action list that show in the compact notification,
        // so both the toggle and the stop action appear there.
        val notificationOptions = NotificationOptions.Builder()
                .setActions(
                        Arrays.asList(
                                "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                                "com.google.android.gms.cast.framework.action.STOP_CASTING"),
                        intArrayOf(0, 1))
                .setTargetActivityClassName(
                        TorlaVelExpandedControlsActivity::class.java.name!!)
                .build()
        val mediaOptions = CastMediaOptions.Builder()
                .setImagePicker(ImagePickerImpl())
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(
                        TorlaVelExpandedControlsActivity::class.java.name!!)
                .build()
        return CastOptions.Builder()
                .setReceiverApplicationId("YOUR_CAST_APP_ID")
                .setCastMediaOptions(mediaOptions)
                .setEnableReconnectionService(true)
                .setStopReceiverApplicationWhenEndingSession(true)
                .setResumeSavedSession(true)
                .build()
    }

    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? {
        return null
    }

    /**
     * Picks artwork for a requested image type from the media metadata, returning null when there
     * is no metadata or it carries no images.
     */
    private class ImagePickerImpl : ImagePicker() {
        override fun onPickImage(mediaMetadata: MediaMetadata?, type: Int): WebImage? {
            if (mediaMetadata == null || !mediaMetadata.hasImages()) {
                return null
            }
            val images = mediaMetadata.images
            // With one image every type shares it; past this branch the list holds at least two
            // images, so index 1 is in range.
            if (images.size == 1) {
                return images[0]
            } else {
                // Type 0 gets the first image, every other type the second one
                return if (type == 0) {
                    images[0]
                } else {
                    images[1]
                }
            }
        }
    }

}

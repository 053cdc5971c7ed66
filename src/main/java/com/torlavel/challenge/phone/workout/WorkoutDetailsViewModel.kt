/*
 * Exposes display values for one workout to data binding. Each value is computed on every read
 * from mWorkout and programTitle, and null data becomes an empty string or View.GONE.
 */
package com.torlavel.challenge.phone.workout

import android.databinding.BaseObservable
import android.view.View

import com.torlavel.challenge.common.model.Workout

class WorkoutDetailsViewModel(
        var mWorkout: Workout?,
        var programTitle: String?) : BaseObservable() {


    val title: String
        get() = mWorkout?.title ?: ""

    val description: String
        get() = mWorkout?.description ?: ""


    val subtitle: String
        get() {
            // Audio workouts show their style and video workouts the program title; any other or
            // null media type gives an empty string.
            return when (mWorkout?.mediaType) {
                "audio" -> mWorkout?.style ?: ""
                "video" -> programTitle ?: ""
                else -> ""
            }
        }


    val equiptmentVisibility: Int
        get() {
            val equiptCount = mWorkout?.equipments?.size ?: 0
            return if (equiptCount <= 0) View.GONE else View.VISIBLE
        }


    val downloadModuleVisibility: Int
        get() {
            // The match ignores case, so a subtype such as "Audio-Guided" makes the download
            // module visible.
            return if (mWorkout?.subtype?.contains("audio", true) == true)
                View.VISIBLE else View.GONE
        }

}

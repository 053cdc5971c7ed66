package com.torlavel.challenge.phone.listview

/**
 * One cell of the workout info row (trainer, duration, difficulty, calories). The value can be
 * updated later, e.g. once the calories arrive; the image is only set for the trainer.
 */
class WorkoutInfoItem(val title: String, var value: String?, val imageUrl: String? = null)

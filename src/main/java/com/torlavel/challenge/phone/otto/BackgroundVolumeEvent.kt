package com.torlavel.challenge.phone.otto

/**
 * Background music volume event
 */

class BackgroundVolumeEvent(val volume: Int) {

    /**
     * Divides by 100, so a volume of 75 gives 0.75.
     */
    fun getVolumePercentage(): Float {
        return volume.toFloat() / 100;
    }
}

/*
 * Runs bounds and transform changes together as one transition between view states.
 */
package com.torlavel.challenge.phone.transition

import android.transition.ChangeBounds
import android.transition.ChangeTransform
import android.transition.TransitionSet

class DetailsTransition : TransitionSet() {
    init {
        ordering = ORDERING_TOGETHER
        addTransition(ChangeBounds()).addTransition(ChangeTransform())
    }
}

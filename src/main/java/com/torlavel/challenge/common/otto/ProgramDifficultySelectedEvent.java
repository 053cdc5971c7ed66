/*
 * Carries one value of the Difficulty type nested in OnboardingProgramSelectionFragment, so this
 * class depends on that fragment class. The value is set at construction and can be replaced
 * through the setter.
 */
package com.torlavel.challenge.common.otto;

import com.torlavel.challenge.phone.frag.OnboardingProgramSelectionFragment;

public class ProgramDifficultySelectedEvent {
    private OnboardingProgramSelectionFragment.Difficulty mDifficulty;

    public ProgramDifficultySelectedEvent(OnboardingProgramSelectionFragment.Difficulty difficulty) {
        mDifficulty = difficulty;
    }

    public OnboardingProgramSelectionFragment.Difficulty getDifficulty() {
        return mDifficulty;
    }

    public void setDifficulty(OnboardingProgramSelectionFragment.Difficulty difficulty) {
        mDifficulty = difficulty;
    }
}

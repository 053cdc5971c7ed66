/*
 * Holds a workout's program, difficulty and time, each as a display label plus an int value,
 * together with a trainer name and a today flag, in one mutable object. The seven-argument
 * constructor fills every field except the flag, the boolean constructor fills only the flag, and
 * the no-argument constructor leaves all fields at Java defaults (null, 0, false). Setters can
 * fill or replace any field afterwards, and nothing is validated.
 */
package com.torlavel.challenge.common.otto;

public class TodaysVideoLoadedEvent {
    String mTimeLabel;
    String mDifficultyLabel;
    String mProgramLabel;
    String mTrainer;

    int mProgram;
    int mDifficulty;
    int mTime;

    boolean mToday;

    public TodaysVideoLoadedEvent() {
    }

    /**
     * Arguments alternate label then value (program, difficulty, time) before the trainer, so
     * mixing up two ints compiles silently; mToday stays false here.
     */
    public TodaysVideoLoadedEvent(String programLabel, int program, String difficultyLabel, int difficulty, String timeLabel, int time, String trainer) {
        mProgram = program;
        mProgramLabel = programLabel;
        mDifficulty = difficulty;
        mDifficultyLabel = difficultyLabel;
        mTime = time;
        mTimeLabel = timeLabel;
        mTrainer = trainer;
    }

    /**
     * Only the flag is set; every label and the trainer stay null and every int stays 0.
     */
    public TodaysVideoLoadedEvent(boolean isToday) {
        this.mToday = isToday;
    }

    public String getTimeLabel() {
        return mTimeLabel;
    }

    public void setTimeLabel(String timeLabel) {
        mTimeLabel = timeLabel;
    }

    public String getDifficultyLabel() {
        return mDifficultyLabel;
    }

    public void setDifficultyLabel(String difficultyLabel) {
        mDifficultyLabel = difficultyLabel;
    }

    public String getProgramLabel() {
        return mProgramLabel;
    }

    public void setProgramLabel(String programLabel) {
        mProgramLabel = programLabel;
    }

    public int getProgram() {
        return mProgram;
    }

    public void setProgram(int program) {
        mProgram = program;
    }

    public int getDifficulty() {
        return mDifficulty;
    }

    public void setDifficulty(int difficulty) {
        mDifficulty = difficulty;
    }

    public int getTime() {
        return mTime;
    }

    public void setTime(int time) {
        mTime = time;
    }

    public String getTrainer() {
        return mTrainer;
    }

    public void setTrainer(String trainer) {
        mTrainer = trainer;
    }

    /**
     * Set by the boolean constructor or by setToday.
     */
    public boolean isToday() {
        return mToday;
    }

    public void setToday(boolean today) {
        mToday = today;
    }
}

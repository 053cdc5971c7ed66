/*
 * Mutable record of a selection: program, difficulty and time as int values, each paired with a
 * label string, plus a trainer string and a today flag. Its fields, constructors and accessors
 * match FilterDataLoadedEvent one for one, but the two classes share no supertype. A change to one
 * class is therefore not reflected in the other.
 */
package com.torlavel.challenge.common.otto;

/**
 * Raised after today's selection has been loaded.
 */
public class TodaysSelectionLoadedEvent {

    String mProgramLabel;
    int mProgram;
    String mDifficultyLabel;
    int mDifficulty;
    String mTimeLabel;
    int mTime;
    String mTrainer;
    boolean mToday;

    /**
     * Sets all seven values but never mToday, which stays false for instances built here.
     */
    public TodaysSelectionLoadedEvent(String programLabel, int program, String difficultyLabel, int difficulty, String timeLabel, int time, String trainer) {
        mProgram = program;
        mProgramLabel = programLabel;
        mDifficulty = difficulty;
        mDifficultyLabel = difficultyLabel;
        mTime = time;
        mTimeLabel = timeLabel;
        mTrainer = trainer;
    }

    /**
     * Sets only the flag: labels and trainer stay null and program, difficulty and time read 0, so
     * for example getTime() returns 0.
     */
    public TodaysSelectionLoadedEvent(boolean today) {
        mToday = today;
    }

    /**
     * Leaves everything at defaults: null strings, zero ints and a false flag.
     */
    public TodaysSelectionLoadedEvent() {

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

    public boolean isToday() {
        return mToday;
    }

    public void setToday(boolean today) {
        mToday = today;
    }
}

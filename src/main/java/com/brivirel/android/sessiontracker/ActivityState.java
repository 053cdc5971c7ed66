package com.brivirel.android.sessiontracker;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Activity lifecycle events: 100 created, 101 started, 102 resumed, 200 paused, 201 stopped,
 * 202 destroyed.
 */
@IntDef({100, 101, 102, 200, 201, 202})
@Retention(RetentionPolicy.SOURCE)
public @interface ActivityState {
}

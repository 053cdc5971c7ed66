/*
 * BaseAdapter base for list adapters whose rows are replaced with a new WorkoutVideo list.
 */
package com.torlavel.challenge.common.listview;

import android.widget.BaseAdapter;

import com.torlavel.challenge.common.model.WorkoutVideo;

import java.util.List;

public abstract class VideoBaseAdapter extends BaseAdapter {

    public abstract void setItems(List<WorkoutVideo> items);
}

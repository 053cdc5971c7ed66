/*
 * Contract for adapters whose contents are replaced with a WorkoutVideo list.
 */
package com.torlavel.challenge.common.listview;

import com.torlavel.challenge.common.model.WorkoutVideo;

import java.util.List;

public interface IVideoAdapter {

    void setItems(List<WorkoutVideo> items);

}

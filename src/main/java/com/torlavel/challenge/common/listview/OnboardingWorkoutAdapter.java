/*
 * Shows each WorkoutVideo as a row holding a single image: its "hd_cover" picture, loaded through
 * the app's generated Glide API and center-cropped. The same list goes to ArrayAdapter, so the
 * superclass supplies the count while getView reads the list directly by position.
 */
package com.torlavel.challenge.common.listview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.glide.GlideApp;
import com.torlavel.challenge.common.model.WorkoutVideo;

import java.util.List;

public class OnboardingWorkoutAdapter extends ArrayAdapter<WorkoutVideo> {

	private final Activity mContext;
	private final List<WorkoutVideo> mWorkouts;

	static class ViewHolder {
		public ImageView image;
	}

	public OnboardingWorkoutAdapter(Activity context, List<WorkoutVideo> workouts) {
		super(context, R.layout.onboarding_workout_row, workouts);
		this.mContext = context;
		this.mWorkouts = workouts;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		
        if (rowView == null) {
			// Uses the Activity's own inflater, which is why the constructor takes an Activity
			// rather than a plain Context.
			LayoutInflater inflater = mContext.getLayoutInflater();
			rowView = inflater.inflate(R.layout.onboarding_workout_row, null);
			ViewHolder viewHolder = new ViewHolder();

			viewHolder.image = (ImageView) rowView.findViewById(R.id.onboarding_workout_row_iv);

			rowView.setTag(viewHolder);
		}

		// Valid on both paths, because a newly inflated row was tagged just above and a recycled
		// row was tagged when it was first created.
		ViewHolder holder = (ViewHolder) rowView.getTag();

		WorkoutVideo workout = mWorkouts.get(position);

		GlideApp.with(mContext).load(workout.getImage("hd_cover"))
                .centerCrop().into(holder.image);


		return rowView;
	}
}

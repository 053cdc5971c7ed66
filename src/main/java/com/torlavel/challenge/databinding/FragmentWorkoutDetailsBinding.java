package com.torlavel.challenge.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlavel.challenge.BR;
import com.torlavel.challenge.R;
import com.torlavel.challenge.phone.workout.WorkoutDetailsViewModel;

/**
 * Binding for layout fragment_workout_details, in the form the data-binding compiler generates:
 * binding_1..3 are the title, subtitle and description, binding_4 the equipment row and binding_5
 * the download container. The views are set from the variable "workout" on the next frame after
 * it changes, or at once through executePendingBindings.
 */
public class FragmentWorkoutDetailsBinding extends ViewDataBinding {

    private final TextView mboundView1;
    private final TextView mboundView2;
    private final TextView mboundView3;
    private final View mboundView4;
    private final View mboundView5;

    private WorkoutDetailsViewModel mWorkout;
    private boolean mDirty;

    public FragmentWorkoutDetailsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 6, null, null);
        mboundView1 = (TextView) bindings[1];
        mboundView2 = (TextView) bindings[2];
        mboundView3 = (TextView) bindings[3];
        mboundView4 = (View) bindings[4];
        mboundView5 = (View) bindings[5];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        mDirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return mDirty;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        if (variableId == BR.workout) {
            setWorkout((WorkoutDetailsViewModel) variable);
            return true;
        }
        return false;
    }

    public void setWorkout(@Nullable WorkoutDetailsViewModel workout) {
        updateRegistration(0, workout);
        mWorkout = workout;
        invalidateAll();
    }

    @Nullable
    public WorkoutDetailsViewModel getWorkout() {
        return mWorkout;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // notifyChange() on the view model arrives as BR._all and rebinds every view.
        if (fieldId == BR._all) {
            mDirty = true;
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        boolean dirty = mDirty;
        mDirty = false;
        // Until a view model is set the views keep what the layout gives them.
        if (!dirty || mWorkout == null) return;
        mboundView1.setText(mWorkout.getTitle());
        mboundView2.setText(mWorkout.getSubtitle());
        mboundView3.setText(mWorkout.getDescription());
        mboundView4.setVisibility(mWorkout.getEquiptmentVisibility());
        mboundView5.setVisibility(mWorkout.getDownloadModuleVisibility());
    }

    @NonNull
    public static FragmentWorkoutDetailsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_workout_details, root, attachToRoot);
    }
}

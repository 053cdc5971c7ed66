/*
 * Keeps six views of the profile layout in step with one ProfileViewModel. setModel registers the
 * model as observable slot 0 and marks the binding dirty. A notifyChange on that model comes back
 * through onFieldChange as BR._all and marks it dirty again. The base ViewDataBinding then runs
 * executeBindings, the only place the views are written: it copies every getter into the texts and
 * the image, then attaches new click listeners that call the model. mDirty is the one piece of
 * state these steps share.
 */
package com.torlavel.challenge.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlavel.challenge.BR;
import com.torlavel.challenge.R;
import com.torlavel.challenge.phone.profile.ProfileViewModel;

/**
 * Binding for layout fragment_profile, in the form the data-binding compiler generates:
 * binding_1 is the avatar (bind:imageUrl), binding_2 and 3 the username and email, binding_4..6
 * the age, gender and weight rows with their click handlers. The views are set from the variable
 * "model" on the next frame after it changes, or at once through executePendingBindings.
 */
public class FragmentProfileBinding extends ViewDataBinding {

    /**
     * Each field is taken from the array slot of the same index that mapBindings fills; slot 0 is
     * not read here.
     */
    private final ImageView mboundView1;
    private final TextView mboundView2;
    private final TextView mboundView3;
    private final TextView mboundView4;
    private final TextView mboundView5;
    private final TextView mboundView6;

    private ProfileViewModel mModel;
    private boolean mDirty;

    public FragmentProfileBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The 1 is the number of observable slots, and setModel uses slot 0.
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 7, null, null);
        mboundView1 = (ImageView) bindings[1];
        mboundView2 = (TextView) bindings[2];
        mboundView3 = (TextView) bindings[3];
        mboundView4 = (TextView) bindings[4];
        mboundView5 = (TextView) bindings[5];
        mboundView6 = (TextView) bindings[6];
        // Clearing the tags removes the markers that mapBindings used to find the views.
        mboundView1.setTag(null);
        mboundView2.setTag(null);
        mboundView3.setTag(null);
        mboundView4.setTag(null);
        mboundView5.setTag(null);
        mboundView6.setTag(null);
        setRootTag(root);
        // Schedules the first binding pass, which changes nothing while no model is set.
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
        // Any other variable id is refused with false, and a value of the wrong type fails at the
        // cast.
        if (variableId == BR.model) {
            setModel((ProfileViewModel) variable);
            return true;
        }
        return false;
    }

    public void setModel(@Nullable ProfileViewModel model) {
        // Registered so that the view model's notifyChange() (after setUser) rebinds the views.
        updateRegistration(0, model);
        mModel = model;
        invalidateAll();
    }

    @Nullable
    public ProfileViewModel getModel() {
        return mModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // A change reported for a single property, rather than for all of them, is ignored and
        // leaves the views as they are. Returning true lets the base class request the rebind.
        if (fieldId == BR._all) {
            mDirty = true;
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        boolean dirty = mDirty;
        // The flag is cleared before the views are written, so a change that arrives during the
        // pass sets it again and is bound on the next pass.
        mDirty = false;
        // Until a view model is set the views keep what the layout gives them.
        if (!dirty || mModel == null) return;
        final ProfileViewModel model = mModel;
        ProfileViewModel.loadImage(mboundView1, model.getProfileImageUrl());
        mboundView2.setText(model.getUsername());
        mboundView3.setText(model.getEmail());
        mboundView4.setText(model.getAge());
        mboundView5.setText(model.getGender());
        mboundView6.setText(model.getWeight());
        // The listeners are replaced on every pass and hold the model captured above, so a click
        // reaches the model that was current at that pass.
        mboundView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                model.onClickBirthday(v);
            }
        });
        mboundView5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                model.onClickGender(v);
            }
        });
        mboundView6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                model.onClickWeight(v);
            }
        });
    }

    @NonNull
    public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_profile, root, attachToRoot);
    }
}

/*
 * Exposes a nullable User to data-bound profile layouts as display strings, with "Unknown" (or an
 * empty image URL) when the user or a field is missing. Replacing the user through setUser makes
 * every binding read the getters again. The click handlers each open an update dialog limited to
 * one field.
 */
package com.torlavel.challenge.phone.profile

import android.databinding.BaseObservable
import android.databinding.BindingAdapter
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.torlavel.challenge.common.model.User
import com.torlavel.challenge.phone.frag.UpdateUserDialogFragment

import kotlin.jvm.JvmStatic

class ProfileViewModel(var mUser: User?) : BaseObservable() {

    fun getUsername(): String {
        return mUser?.username ?: "Unknown"
    }

    fun getEmail(): String {
        return mUser?.email ?: "Unknown"
    }

    fun getAge(): String {
        return mUser?.displayAge ?: "Unknown"
    }

    fun getGender(): String {
        return mUser?.gender ?: "Unknown"
    }

    fun getWeight(): String {
        // Weight goes through toString, so a null weight and a null user both give "Unknown".
        return mUser?.weight?.toString() ?: "Unknown"
    }

    fun getProfileImageUrl(): String {
        return mUser?.avatarUrl ?: ""
    }

    companion object {

        /**
         * Bound to the imageUrl layout attribute; JvmStatic lets the generated binding code call
         * it as a static method, and Glide loads the URL into the view.
         */
        @JvmStatic
        @BindingAdapter("bind:imageUrl")
        fun loadImage(view: ImageView, imageUrl: String) {
            Glide.with(view.context)
                    .load(imageUrl)
                    .into(view)
        }
    }

    fun setUser(user: User) {
        mUser = user
        // notifyChange invalidates all properties rather than one field, so every bound getter
        // runs again.
        notifyChange()
    }

    fun onClickBirthday(view: View) {
        // Only an AppCompatActivity has the support fragment manager needed to show the dialog;
        // with any other context the click does nothing.
        if (view.context is AppCompatActivity) {
            val modules = hashSetOf(UpdateUserDialogFragment.Module.BIRTHDAY)
            showFilterFragment(view.context as AppCompatActivity, modules)
        }
    }

    fun onClickWeight(view: View) {
        if (view.context is AppCompatActivity) {
            val modules = hashSetOf(UpdateUserDialogFragment.Module.WEIGHT)
            showFilterFragment(view.context as AppCompatActivity, modules)
        }
    }

    fun onClickGender(view: View) {
        if (view.context is AppCompatActivity) {
            val modules = hashSetOf(UpdateUserDialogFragment.Module.GENDER)
            showFilterFragment(view.context as AppCompatActivity, modules)
        }
    }

    private fun showFilterFragment(context: AppCompatActivity, modules: HashSet<UpdateUserDialogFragment.Module>) {
        val fm = context.supportFragmentManager
        UpdateUserDialogFragment
                .newInstance(modules)
                .show(fm, "UPDATE_DIALOG")
    }
}

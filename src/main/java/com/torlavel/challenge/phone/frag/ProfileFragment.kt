package com.torlavel.challenge.phone.frag

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.UserUpdatedEvent
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.databinding.FragmentProfileBinding
import com.torlavel.challenge.phone.profile.ProfileViewModel
import com.squareup.otto.Subscribe

/**
 * The signed-in user's profile, bound to fragment_profile through ProfileViewModel. Birthday,
 * gender and weight open UpdateUserDialogFragment (see the view model); a saved change comes back
 * as UserUpdatedEvent and is shown at once.
 */
class ProfileFragment : Fragment() {
    private var binding: FragmentProfileBinding? = null

    internal var mViewModel: ProfileViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentProfileBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mViewModel = ProfileViewModel(Utils.getUser(activity))
        binding?.model = mViewModel
    }

    override fun onStart() {
        super.onStart()
        BusProvider.getInstance().register(this)
    }

    override fun onStop() {
        super.onStop()
        BusProvider.getInstance().unregister(this)
    }

    /**
     * Posted by UpdateUserService after the server saved the change and the stored user was
     * replaced.
     */
    @Subscribe
    fun userUpdated(event: UserUpdatedEvent) {
        event.user?.let { mViewModel?.setUser(it) }
    }

    companion object {

        fun newInstance(): ProfileFragment {
            return ProfileFragment()
        }
    }
}

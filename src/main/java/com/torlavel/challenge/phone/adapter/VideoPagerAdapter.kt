/*
 * Supplies a two-page pager: position 0 builds a LibraryFragment with a null argument, position 1
 * a ProgramsFragment, and any other position returns null.
 */
package com.torlavel.challenge.phone.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import com.torlavel.challenge.phone.frag.LibraryFragment
import com.torlavel.challenge.phone.frag.ProgramsFragment

class VideoPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment? {
        when (position) {
            0 -> return LibraryFragment.newInstance(null)
            1 -> return ProgramsFragment()
        }
        return null
    }

    override fun getCount(): Int {
        return 2
    }
}

/*
 * Hosts a ViewPager of video pages and keeps it in step with the activity's tab bar and with
 * tab-selection events posted on the Otto bus. onCreateView finds the pager, and onActivityCreated
 * gives it a VideoPagerAdapter. Between onStart and onStop the fragment is registered on the bus,
 * and the pager forwards its page changes to the home TabLayout.
 */
package com.torlavel.challenge.phone.frag

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.torlavel.challenge.R
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.phone.adapter.VideoPagerAdapter
import com.torlavel.challenge.phone.otto.SelectTabEvent
import com.squareup.otto.Subscribe

class VideoFragment : Fragment() {

  var mViewPager: ViewPager? = null
  var mVideaAdaper: VideoPagerAdapter? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }

  override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val rootView = inflater?.inflate(R.layout.fragment_video, container, false)

    mViewPager = rootView?.findViewById(R.id.video_pager) as ViewPager?
    return rootView
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // The child fragment manager is used because the pager's pages are fragments nested inside
    // this one.
    mVideaAdaper = VideoPagerAdapter(childFragmentManager)
    mViewPager?.adapter = mVideaAdaper
  }

  override fun onStart() {
    super.onStart()
    // Registration here is paired with unregister in onStop, so switchTab only fires while the
    // fragment is started.
    BusProvider.getInstance().register(this)

    // The tab bar belongs to the hosting activity; if that activity has no such view, the pager is
    // simply not linked to any tabs.
    val tabLayout = activity.findViewById(R.id.home_tab_layout) as TabLayout?
    if (tabLayout != null) {
      mViewPager?.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
    }
    Log.e(TAG, "onstart")
  }

  override fun onStop() {
    super.onStop()
    BusProvider.getInstance().unregister(this)
    // Removes the tab listener added in onStart, so a later restart does not attach a second one.
    mViewPager?.clearOnPageChangeListeners()
    Log.e(TAG, "onstop")
  }

  @Subscribe
  fun switchTab(event: SelectTabEvent) {
    // The event position is used directly as the pager page index.
    mViewPager?.currentItem = event.position
  }

  companion object {

    var TAG: String = "VideoFragment"

    fun newInstance(): VideoFragment {
      val fragment = VideoFragment()
      val args = Bundle()
      fragment.arguments = args
      return fragment
    }
  }
}

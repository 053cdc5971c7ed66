/*
 * Drives a settings screen that mirrors stored download and Google Fit choices and writes user
 * changes back. onCreateView inflates the layout and caches its widgets, then onActivityCreated
 * loads the default shared preferences, sets the switches from stored values, attaches listeners
 * and shows the download storage size. The Wi-Fi switch saves straight to preferences, while the
 * Google Fit switch only posts connect or revoke events on the bus for another component to
 * handle. Turning Fit off opens a confirmation dialog, and declining it puts the switch back on
 * with its listener detached so no connect event fires.
 */
package com.torlavel.challenge.phone.frag

import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView

import com.torlavel.challenge.R
import com.torlavel.challenge.common.fit.DBGoogleFit
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.GoogleFitConnectEvent
import com.torlavel.challenge.common.otto.GoogleFitRevokePermissionEvent
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.phone.utils.UIUtils

class SettingsFragmentV2 : Fragment() {

    /**
     * Stays null until onActivityCreated; the Wi-Fi getter and saver in Utils receive whatever
     * value it holds at that moment.
     */
    var mPrefs: SharedPreferences? = null
    var mWifiOnlyPref: SwitchCompat? = null
    var mGoogleFitSwitch: SwitchCompat? = null
    var mTotalStorageTv: TextView? = null
    var mDeleteAllBtn: TextView? = null
    var mManageSubTv: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState) }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater?.inflate(R.layout.fragment_settings_fragment_v2, container, false)

        mWifiOnlyPref = view?.findViewById(R.id.settings_wifi_downloads_switch)
        mTotalStorageTv = view?.findViewById(R.id.settings_download_storage_tv)
        mDeleteAllBtn = view?.findViewById(R.id.settings_remove_all_downloads_tv)
        mManageSubTv = view?.findViewById(R.id.settings_manage_sub_tv)
        mGoogleFitSwitch = view?.findViewById(R.id.settings_google_fit_tv)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Loaded before setDefaultStates and addListeners, since both read or write through mPrefs
        // straight away.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(activity)

        mDeleteAllBtn?.setOnClickListener( object: View.OnClickListener {
            override fun onClick(v: View?) {
                showDeleteAllDialog()
            }
        })

        // States are set before listeners are attached so the programmatic isChecked changes do
        // not re-save the Wi-Fi value or post a Google Fit event.
        setDefaultStates()
        addListeners()
        setTotalStorageSize()
    }

    private fun setTotalStorageSize() {

        // Shows the Utils result followed by " MB", so a returned 12 reads "12 MB"; this runs
        // again after a delete-all so the label tracks the new size.
        mTotalStorageTv?.text = "${Utils.getFileSizeForAllWorkoutsInMB(activity)} MB"
    }

    private fun setDefaultStates() {

        mWifiOnlyPref?.isChecked = Utils.getDownloadWifi(mPrefs)
        mGoogleFitSwitch?.isChecked = DBGoogleFit.isGoogleFitConnected(activity)
    }

    /**
     * Also called from restoreFitSwitch, where it attaches all three listeners again, replacing
     * the ones already set.
     */
    private fun addListeners() {

        mWifiOnlyPref?.setOnCheckedChangeListener( object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                Utils.saveDownloadWifi(mPrefs, isChecked)
            }
        })

        // Turning the switch off asks for confirmation before revoking Google Fit access
        mGoogleFitSwitch?.setOnCheckedChangeListener( object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                if(!isChecked) {
                    displayConfirmRevokeFitDialog()
                } else {
                    // The switch stays checked whatever the outcome of the connect request,
                    // because this fragment receives no reply from the bus.
                    val connectEvent = GoogleFitConnectEvent()
                    BusProvider.getInstance().post(connectEvent)
                }
            }
        })

        mManageSubTv?.setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View?) {
                UIUtils.goManageSub(activity)
            }
        })
    }

    private fun showDeleteAllDialog() {

        val alert = AlertDialog.Builder(activity).create()
        alert.setTitle("Remove All Downloads?")
        alert.setMessage("Are you sure you want to remove all downloaded workouts from your device?" +
                "\n\n" +
                "You can download them again later.")

        alert.setButton(DialogInterface.BUTTON_POSITIVE, "Remove All", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                    // The size label is refreshed only after the deletion call returns, so it
                    // reflects the remaining files.
                    Utils.deleteAllDownloadedWorkouts(activity)
                    setTotalStorageSize()
            }
        })

        alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) { dialog?.dismiss() }
        })

        alert.show()
    }

    private fun displayConfirmRevokeFitDialog() {

        // Confirming posts the revoke event and leaves the switch off; choosing No or cancelling
        // the dialog by back press or outside tap both call restoreFitSwitch.
        android.app.AlertDialog.Builder(activity)
                .setTitle("Disconnect")
                .setMessage("Are you sure you want to unlink Google Fit?")
                .setPositiveButton(android.R.string.yes, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        val event = GoogleFitRevokePermissionEvent()
                        BusProvider.getInstance().post(event)
                    }
                })
                .setNegativeButton(android.R.string.no, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        restoreFitSwitch()
                        dialog?.dismiss()
                    }
                })
                .setOnCancelListener(object : DialogInterface.OnCancelListener {
                    override fun onCancel(dialog: DialogInterface?) { restoreFitSwitch() }
                })
                .show()
    }

    private fun restoreFitSwitch() {
        // The listener is removed first because setting isChecked to true with it attached would
        // post a GoogleFitConnectEvent even though the account was never disconnected.
        mGoogleFitSwitch?.setOnCheckedChangeListener(null)
        mGoogleFitSwitch?.isChecked = true
        addListeners()
    }

    companion object {

        fun newInstance(): SettingsFragmentV2 = SettingsFragmentV2()
    }
}

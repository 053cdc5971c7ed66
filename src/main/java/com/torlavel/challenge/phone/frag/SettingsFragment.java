/*
 * Builds the settings screen from an XML preference resource, but only when a user is stored. In
 * that case it wires the manage-subscription item to open subscription management and a Google Fit
 * switch that either requests a connection or asks before disconnecting, with branches that remove
 * either item from the account category. Connect and revoke requests go out as bus events, and
 * GoogleFitConnectedChangedEvent sets the switch's state while the fragment is started.
 * onCreateView inflates with a settings theme, drops list dividers and sets a light gray
 * background.
 */
package com.torlavel.challenge.phone.frag;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.GoogleFitConnectEvent;
import com.torlavel.challenge.common.otto.GoogleFitConnectedChangedEvent;
import com.torlavel.challenge.common.otto.GoogleFitRevokePermissionEvent;
import com.torlavel.challenge.common.preference.DBSwitchPreference;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.phone.utils.UIUtils;
import com.squareup.otto.Subscribe;

public class SettingsFragment extends PreferenceFragmentCompat {

    private SharedPreferences mPrefs;

    /**
     * Kept as a field so the click listener and the bus subscriber can read and set its checked
     * state; stays null when no user is stored or the key is not in the XML.
     */
    private DBSwitchPreference mGoogleFitPreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Preferences are added in onCreate.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        User user = Utils.INSTANCE.getUser(mPrefs);

        // With no stored user no preferences are added, so the screen stays empty and no connect
        // request is posted.
        if (user != null) {
            addPreferencesFromResource(R.xml.settings);

            // Used only to remove items, so both keys are expected inside
            // "account_title_category".
            PreferenceCategory category = (PreferenceCategory) findPreference("account_title_category");
            Preference manageSub = findPreference("settings_manage_sub");
            if (manageSub != null) {
                /**
                 * Amazon builds drop the manage-subscription setting
                 */
                if (!"play".equalsIgnoreCase("amazon")) {
                    manageSub.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            UIUtils.goManageSub(getActivity());
                            // Returning true marks the click as handled.
                            return true;
                        }
                    });
                } else {
                    category.removePreference(manageSub);
                }
            }

            mGoogleFitPreference = (DBSwitchPreference) findPreference("settings_manage_google_fit_toggle");
            if (mGoogleFitPreference != null) {
                if (!"play".equalsIgnoreCase("amazon")) {
                    mGoogleFitPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // A checked switch means Google Fit is linked, so a tap asks to
                            // confirm unlinking; an unchecked one requests a connection.
                            if (mGoogleFitPreference.isChecked()) {
                                displayConfirmRevokeFitDialog();
                            } else {
                                BusProvider.getInstance().post(new GoogleFitConnectEvent());
                            }
                            return false;
                        }
                    });
                } else {
                    category.removePreference(mGoogleFitPreference);
                }

                // When the switch is already checked at creation, a connect request is posted at
                // once; the result comes back through onGoogleFitConnected.
                if (mGoogleFitPreference.isChecked() && "play".equalsIgnoreCase("play")) {
                    BusProvider.getInstance().post(new GoogleFitConnectEvent());
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with unregister in onStop, so onGoogleFitConnected runs only while started.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        BusProvider.getInstance().unregister(this);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Clones the inflater with the settings theme, so the views built by the superclass use
        // that theme.
        LayoutInflater themedInflater = inflater.cloneInContext(
                new ContextThemeWrapper(getActivity(), R.style.TorlaVelSettingsMaterialTheme));
        View view = super.onCreateView(themedInflater, container, savedInstanceState);

        if (view != null) {
            // The divider height is set only when a ListView with the platform list id is present.
            ListView listView = (ListView) view.findViewById(android.R.id.list);
            if (listView != null) {
                listView.setDividerHeight(0);
            }
            view.setBackgroundColor(getResources().getColor(R.color.lightest_gray));
        }
        return view;
    }

    @Subscribe
    public void onGoogleFitConnected(GoogleFitConnectedChangedEvent e) {
        // Mirrors the reported connection state; the guard covers screens where the switch was
        // never found.
        if (mGoogleFitPreference != null)
            mGoogleFitPreference.setChecked(e.isConnected());
    }

    private void displayConfirmRevokeFitDialog() {
        // Only the yes button posts the revoke event; no leaves the switch and the connection
        // unchanged.
        new AlertDialog.Builder(getActivity())
                .setTitle("Disconnect")
                .setMessage("Are you sure you want to unlink Google Fit?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        BusProvider.getInstance().post(new GoogleFitRevokePermissionEvent());
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }
}

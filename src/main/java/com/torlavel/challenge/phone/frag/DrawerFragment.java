/*
 * Builds the navigation drawer's text items, gives them icons and a shared typeface, and
 * highlights whichever item is marked active. onCreateView looks the views up, then
 * onActivityCreated styles them and restores the active item id that onSaveInstanceState stored,
 * so the highlight survives re-creation. Callers move the highlight through setActiveDrawerTab,
 * which resets the item colours, colours the chosen one and reapplies left padding. The fragment
 * is registered on the shared event bus between onResume and onPause.
 */
package com.torlavel.challenge.phone.frag;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.otto.BusProvider;

public class DrawerFragment extends Fragment {
    public static final String TAG = "DrawerFragment";

    private TextView mHomeTV, mDB365TV, mLibraryTV, mAudioWorkoutsTV;
    private TextView mProfileTV, mSettingsTV, mSupportTV, mSignOutTV;

    /**
     * Loaded from the app's assets on every onActivityCreated and shared by all eight labels.
     */
    Typeface mTabsTypeface;

    /**
     * Holds a view id such as R.id.drawer_item_home, not a position, and is the value saved and
     * restored across re-creation.
     */
    private int activeDrawer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_drawer, container, false);

        mHomeTV = (TextView) view.findViewById(R.id.drawer_item_home);
        mDB365TV = (TextView) view.findViewById(R.id.drawer_item_db365);
        mLibraryTV = (TextView) view.findViewById(R.id.drawer_item_library);
        mAudioWorkoutsTV = (TextView) view.findViewById(R.id.drawer_item_audio_workouts);
        mProfileTV = (TextView) view.findViewById(R.id.drawer_item_profile);
        mSettingsTV = (TextView) view.findViewById(R.id.drawer_item_settings);
        mSupportTV = (TextView) view.findViewById(R.id.drawer_item_support);
        mSignOutTV = (TextView) view.findViewById(R.id.drawer_item_sign_out);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mTabsTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
        // Apply icons dynamically
        mHomeTV.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_home), null, null, null);
        mDB365TV.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_365), null, null, null);
        mLibraryTV.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_library), null, null, null);
        mSettingsTV.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_settings), null, null, null);
        mAudioWorkoutsTV.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_audio_outline_blaze), null, null, null);

        // Apply custom typeface
        mHomeTV.setTypeface(mTabsTypeface);
        mDB365TV.setTypeface(mTabsTypeface);
        mLibraryTV.setTypeface(mTabsTypeface);
        mAudioWorkoutsTV.setTypeface(mTabsTypeface);
        mProfileTV.setTypeface(mTabsTypeface);
        mSettingsTV.setTypeface(mTabsTypeface);
        mSupportTV.setTypeface(mTabsTypeface);
        mSignOutTV.setTypeface(mTabsTypeface);

        // Only on re-creation; on first creation no item is highlighted until a caller invokes
        // setActiveDrawerTab.
        if (savedInstanceState != null) {
            activeDrawer = savedInstanceState.getInt("active_drawer");
            setActiveDrawerTab(activeDrawer);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onActivityCreated, or the restored id becomes the
        // default 0.
        outState.putInt("active_drawer", activeDrawer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so the fragment is on the bus only while resumed.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Touches the label views, so it must run after onCreateView has assigned them; an earlier
     * call fails on null fields.
     */
    public void setActiveDrawerTab(int id) {
        this.activeDrawer = id;

        // Six items are reset to steel; support and sign-out are never recoloured and keep their
        // layout colour. For example, passing R.id.drawer_item_library turns library blaze and
        // leaves the other five steel.
        mHomeTV.setTextColor(getResources().getColor(R.color.db_steel));
        mDB365TV.setTextColor(getResources().getColor(R.color.db_steel));
        mLibraryTV.setTextColor(getResources().getColor(R.color.db_steel));
        mAudioWorkoutsTV.setTextColor(getResources().getColor(R.color.db_steel));
        mProfileTV.setTextColor(getResources().getColor(R.color.db_steel));
        mSettingsTV.setTextColor(getResources().getColor(R.color.db_steel));

        // An id with no case, such as the support item, leaves all six steel but is still stored
        // in activeDrawer and saved.
        switch (id) {
            case R.id.drawer_item_home:

                mHomeTV.setTextColor(getResources().getColor(R.color.db_blaze));
                break;
            case R.id.drawer_item_audio_workouts:
                mAudioWorkoutsTV.setTextColor(getResources().getColor(R.color.db_blaze));
                break;
            case R.id.drawer_item_db365:
                mDB365TV.setTextColor(getResources().getColor(R.color.db_blaze));
                break;
            case R.id.drawer_item_library:
                mLibraryTV.setTextColor(getResources().getColor(R.color.db_blaze));
                break;
            case R.id.drawer_item_profile:
                mProfileTV.setTextColor(getResources().getColor(R.color.db_blaze));
                break;
            case R.id.drawer_item_settings:
                mSettingsTV.setTextColor(getResources().getColor(R.color.db_blaze));
                break;
        }

        // getDimension returns pixels as a float, and the cast truncates it. Top, right and bottom
        // padding become zero, replacing any layout padding; the profile, support and sign-out
        // items are left out.
        mHomeTV.setPadding((int) getResources().getDimension(R.dimen.dp16), 0, 0, 0);
        mDB365TV.setPadding((int) getResources().getDimension(R.dimen.dp16), 0, 0, 0);
        mLibraryTV.setPadding((int) getResources().getDimension(R.dimen.dp16), 0, 0, 0);
        mAudioWorkoutsTV.setPadding((int) getResources().getDimension(R.dimen.dp16), 0, 0, 0);
        mSettingsTV.setPadding((int) getResources().getDimension(R.dimen.dp16), 0, 0, 0);
    }
}

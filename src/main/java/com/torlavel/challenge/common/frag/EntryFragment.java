/*
 * Shows a number pad screen where the user types a workout count for one video event, and then
 * saves it as a challenge entry. The host sends keypad clicks into onClickHandler, which edits the
 * text in mScreenTV through addNumber and removeNumber. That text is the only copy of the typed
 * value and is carried across layout rebuilds. A save starts SaveEntryTask, which builds a
 * WorkoutChallenge from the screen text and the event ids, submits it, and then removes this
 * fragment.
 */
package com.torlavel.challenge.common.frag;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.model.VideoEvent;
import com.torlavel.challenge.common.model.WorkoutChallenge;
import com.torlavel.challenge.common.model.WorkoutChallengeEntry;
import com.torlavel.challenge.common.utils.Utils;

public class EntryFragment extends Fragment {
    public static final String TAG = EntryFragment.class.getSimpleName();

    private static final String ARG_EVENT = "ARG_EVENT";
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_UNITS = "ARG_UNITS";
    private static final String ARG_TYPE = "ARG_TYPE";

    /**
     * Maximum number of characters on the screen, with the decimal point counted as one of them.
     */
    public static final int MAX_NUMBERS = 8;

    private VideoEvent mEv;
    private String mTitle;
    private String mUnits;
    private String mType;

    private Context ctx;

    private TextView mScreenTV;
    private TextView mTitleTV;
    private TextView mUnitsTV;

    private SharedPreferences mPrefs;

    /**
     * Puts all four values into the arguments bundle so that they survive when the fragment is
     * recreated; onCreate reads them back into the fields.
     */
    public static EntryFragment newInstance(VideoEvent ev, String title, String units, String type) {

        EntryFragment fragment = new EntryFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_EVENT, ev);
        args.putSerializable(ARG_TITLE, title);
        args.putSerializable(ARG_UNITS, units);
        args.putSerializable(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LayoutInflater inf = LayoutInflater.from(getActivity());
        ViewGroup container = (ViewGroup)getView();
        populateViewForOrientation(inf, container);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            mEv = (VideoEvent)args.getSerializable(ARG_EVENT);
            mTitle = (String)args.getSerializable(ARG_TITLE);
            mUnits = (String)args.getSerializable(ARG_UNITS);
            mType = (String)args.getSerializable(ARG_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_entry, null);
        Log.d(TAG, "in onCreateView");

        mScreenTV = (TextView)v.findViewById(R.id.numberpad_screen_tv);
        mTitleTV = (TextView)v.findViewById(R.id.numpad_title_tv);
        mUnitsTV = (TextView)v.findViewById(R.id.numberpad_units_tv);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Initialize UI
        mScreenTV.setText("0");
        mTitleTV.setText(mTitle);
        mUnitsTV.setText(mUnits);

        // num_skip is looked up in the activity, not in this fragment's view, so the keypad
        // buttons belong to the host layout.
        getActivity().findViewById(R.id.num_skip).requestFocus();
    }

    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup container) {
        // The text is read before the old views are removed, because the old TextView is thrown
        // away and the fields are then bound to the new one.
        String num = mScreenTV.getText().toString();
        container.removeAllViewsInLayout();
        // Inflating with the container as root attaches the new layout straight into the
        // fragment's existing root view.
        View subview = inflater.inflate(R.layout.fragment_entry, container);
        mScreenTV = (TextView)subview.findViewById(R.id.numberpad_screen_tv);
        mTitleTV = (TextView)subview.findViewById(R.id.numpad_title_tv);
        mUnitsTV = (TextView)subview.findViewById(R.id.numberpad_units_tv);
        mScreenTV.setText(num);
        mTitleTV.setText(mTitle);
        mUnitsTV.setText(mUnits);
    }

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.ctx = context;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        this.ctx = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not hold the activity after detaching. The save task keeps
        // its own copy of ctx, taken when the task is created.
        ctx = null;
    }

    /**
     * Example: with "0" on screen, "." gives "0.", "0" is ignored and "7" replaces it with "7".
     * With "3.1", another "." is rejected and "5" gives "3.15". Once the text is MAX_NUMBERS
     * characters long, every input is ignored.
     */
    public void addNumber(String val){
        String screen = mScreenTV.getText().toString();

        if(screen.length()==MAX_NUMBERS)
            return;

        if(screen.length()==1 && screen.equals("0")){
            if(val.equals(".")){
                mScreenTV.setText("0" + val);
                return;
            }
            else if(val.equals("0")){
                return;
            }
            mScreenTV.setText(val);
        }
        else{
            if(val.equals(".") && screen.contains(".")){
               return;
            }
            mScreenTV.setText(mScreenTV.getText().toString() + val);
        }
    }

    /**
     * Example: "125" becomes "12", "5" falls back to "0", and "0" stays as it is, so the screen is
     * never empty.
     */
    public void removeNumber(){
        String screen = mScreenTV.getText().toString();
        if(screen.length()==1 && screen.equals("0")){
            return;
        }
        else if(screen.length()==1){
            mScreenTV.setText("0");
            return;
        }
        mScreenTV.setText(screen.substring(0, mScreenTV.getText().toString().length()-1));
    }

    public void doSave(){
         new SaveEntryTask().execute();
    }

    public String getType(){
        return mType;
    }

    public VideoEvent getEvent(){
        return mEv;
    }

    /**
     * Maps keypad ids to edits or a save; any id not listed here, such as num_skip, is ignored.
     */
    public void onClickHandler(View v){
        int id = v.getId();

        if(id == R.id.num_zero){
            addNumber("0");
        }else if(id == R.id.num_one){
            addNumber("1");
        }else if(id == R.id.num_two){
            addNumber("2");
        }else if(id == R.id.num_three){
            addNumber("3");
        }else if(id == R.id.num_four){
            addNumber("4");
        }else if(id == R.id.num_five){
            addNumber("5");
        }else if(id == R.id.num_six){
            addNumber("6");
        }else if(id == R.id.num_seven){
            addNumber("7");
        }else if(id == R.id.num_eight){
            addNumber("8");
        }else if(id == R.id.num_nine){
            addNumber("9");
        }else if(id == R.id.num_dot){
            addNumber(".");
        }else if(id == R.id.num_del){
            removeNumber();
        }else if(id == R.id.num_save){
            doSave();
        }
    }

    /**
     * Gets the preferences and submits the entry off the main thread, then removes the fragment on
     * the main thread.
     */
    private class SaveEntryTask extends AsyncTask<Void, Void, Void> {

        private final Context mCtx = ctx;

        @Override
        protected void onPreExecute(){

        }

        @Override
        protected Void doInBackground(Void... params) {
            if(mPrefs == null)
                mPrefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
            User u = Utils.INSTANCE.getUser(mPrefs);
            // With no stored user nothing is submitted, but onPostExecute still removes the
            // fragment.
            if(u != null){
                WorkoutChallengeEntry entry = new WorkoutChallengeEntry();
                WorkoutChallenge c = new WorkoutChallenge();
                // The text is parsed as a float and truncated: "12.7" becomes 12 and "0." becomes
                // 0.
                c.setCount((int) Float.parseFloat(mScreenTV.getText().toString()));
                c.setUserId(u.getId());
                c.setWorkoutChallengeId(mEv.getWorkoutChallengeId());
                c.setWorkoutVideoId(mEv.getWorkoutVideoId());
                entry.setWorkoutChallenge(c);

                TorlaVel.addWorkoutChallengeEntry(mCtx, entry);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v){
            super.onPostExecute(v);
            // The null check covers the fragment being detached before the task ends;
            // commitAllowingStateLoss lets the removal go ahead even after the activity has saved
            // its state.
            if(getActivity() != null)
                getActivity().getFragmentManager().beginTransaction().remove(EntryFragment.this).commitAllowingStateLoss();
        }
    }
}

package com.torlavel.challenge.phone.frag;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

/**
 * Base for one editable user field. Subclasses report the field's value, its error state and
 * whether it changed from the initial input passed in through makeArgs.
 */
public abstract class UserInfoComponentFragment extends Fragment {
    private static final String INITIAL_VALUE_KEY = "initial_value_key";
    String mInitialInput;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the key, mInitialInput stays null, so hasChanged needs the fragment created with
        // makeArgs arguments.
        if (getArguments() != null && getArguments().containsKey(INITIAL_VALUE_KEY)) {
            mInitialInput = getArguments().getString(INITIAL_VALUE_KEY);
        }
    }

    /**
     * The fragment field name to show on the overview fragment
     * @return A user readable string of the value
     */
    public abstract String fieldName();

    /**
     * The value of the field, which is expected to be apart of the user and able to be placed
     * in a user builder
     * @return The value
     */
    public abstract Object value();

    /**
     * The value to compare with saved initial input. Should be the same types of Strings
     * as originally passed in initial input
     * @return String of current value
     */
    public abstract String comparableValue();

    public abstract boolean hasError();

    /**
     * @return true if the comparable value differs from the initial input, ignoring case
     */
    public boolean hasChanged() {
        // The comparison ignores case, so an initial "abc" and a current "ABC" count as unchanged.
        return !mInitialInput.equalsIgnoreCase(comparableValue());
    }

    /**
     * Create a args bundle with initial input keys set
     * @param stringForComparison a string reprsenting some value to compare
     * @return the arguments bundle
     */
    public static Bundle makeArgs(String stringForComparison) {
        Bundle bundle = new Bundle();
        // This must use the same key that onCreate reads back, or the initial input is never
        // found.
        bundle.putString(INITIAL_VALUE_KEY, stringForComparison);
        return bundle;
    }
}

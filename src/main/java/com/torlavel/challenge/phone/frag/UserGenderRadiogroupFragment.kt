/*
 * Edits the user's gender with a radio group whose value is the text of the checked button, which
 * is what the parent dialog saves under "gender". The initial choice comes from mInitialInput and
 * is applied only once, in onStart, so a selection restored after recreation is not overwritten.
 * The input never reports an error.
 */
package com.torlavel.challenge.phone.frag

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import com.torlavel.challenge.R

class UserGenderRadiogroupFragment : UserInfoComponentFragment() {
    var mUserGenderRG: RadioGroup? = null
    private var mDefaultApplied = false

    /**
     * The comparable value and the saved value are both the visible label of the selected button.
     */
    override fun comparableValue(): String =
        mUserGenderRG?.findViewById<RadioButton>(mUserGenderRG?.checkedRadioButtonId ?: 0)?.text.toString()

    override fun value(): String =
        mUserGenderRG?.findViewById<RadioButton>(mUserGenderRG?.checkedRadioButtonId ?: 0)?.text.toString()

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater?.inflate(R.layout.fragment_user_sex_radiogroup, container, false)
        mUserGenderRG = v?.findViewById(R.id.user_sex_rg)
        // A non-null saved state marks the default as already applied, so the user's earlier
        // choice stays checked.
        if (savedInstanceState != null) mDefaultApplied = true
        return v
    }

    /**
     * The checked button is set to the initial value only on the first start.
     */
    override fun onStart() {
        super.onStart()
        if (!mDefaultApplied) {
            setDefaultState()
            mDefaultApplied = true
        }
    }

    fun setDefaultState() {
        // Capitalizing lets "male" match the "Male" label. An empty or unrecognized input checks
        // the other button.
        when(mInitialInput.capitalize()) {
            Value.MALE.label -> mUserGenderRG?.check(R.id.user_male_rb)
            Value.FEMALE.label -> mUserGenderRG?.check(R.id.user_female_rb)
            else -> mUserGenderRG?.check(R.id.user_sex_other_rb)
        }
    }

    override fun fieldName(): String = "gender"

    override fun hasError(): Boolean = false

    companion object {
        fun newInstance(initialValue: String): UserInfoComponentFragment =
                UserGenderRadiogroupFragment().apply { arguments = UserInfoComponentFragment.makeArgs(initialValue) }
    }

    /**
     * These labels are compared against the capitalized initial input to pick the starting button.
     */
    enum class Value(val label: String) {
        MALE("Male"),
        FEMALE("Female"),
        OTHER("Other")
    }
}

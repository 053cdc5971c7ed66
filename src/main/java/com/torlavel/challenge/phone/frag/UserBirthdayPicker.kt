/*
 * Edits the user's birthdate with a DatePicker and validates that the resulting age is between 18
 * and 109. setDefaultState fills the picker from the yyyy-MM-dd string in mInitialInput and
 * installs a listener that reruns hasError on every date change, so the error text follows the
 * selection. The parent dialog also calls hasError before saving. value builds a zero-padded
 * yyyy-MM-dd string from the picker, and getAgeFromBirthdate parses that same string back to
 * compute the age.
 */
package com.torlavel.challenge.phone.frag

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.TextView
import com.torlavel.challenge.R
import java.text.SimpleDateFormat
import java.util.Calendar

class UserBirthdayPicker: UserInfoComponentFragment() {
    var mPicker: DatePicker? = null
    var mErrorTv: TextView? = null

    override fun hasError(): Boolean {
        when {
            // The accepted range is 18 through 109 inclusive. Each failing case also writes its
            // message into the error view, and a valid date clears it.
            getAgeFromBirthdate() < 18 -> {
                mErrorTv?.text = "Age must be at least 18"
                return true
            }
            getAgeFromBirthdate() > 109 -> {
                mErrorTv?.text = "Age must be less than 110"
                return true
            }
            else -> {
                mErrorTv?.text = ""
                return false
            }
        }
    }

    override fun comparableValue(): String = getFormattedValue()

    override fun value(): String = getFormattedValue()

    fun getFormattedValue(): String {
        // DatePicker months are zero-based, so March is 2 and becomes 3. With day 5 this yields
        // "2000-03-05" for a year of 2000.
        val month = (mPicker?.month ?: 0) + 1
        Log.e(javaClass.simpleName, "Month: $month")
        val value = StringBuilder().apply {
            append(mPicker?.year)
            append("-")
            if(month < 10) append(0)
            append(month)
            append("-")
            if((mPicker?.dayOfMonth ?: 0) < 10) append(0)
            append(mPicker?.dayOfMonth)
        }.toString()
        return value
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater?.inflate(R.layout.fragment_user_birthday_picker, container, false)
        mPicker = v?.findViewById(R.id.update_birthdate_picker)
        mErrorTv = v?.findViewById(R.id.user_birthdate_error_tv)
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setDefaultState()
    }

    override fun onStart() {
        super.onStart()
    }

    fun setDefaultState() {
        // mInitialInput must split into three numeric parts; any other string makes the parsing
        // here throw.
        val data = mInitialInput.split('-')
        // The stored month is one-based, so it is shifted back to the picker's zero-based month.
        mPicker?.init(data[0].toInt(), data[1].toInt() - 1, data[2].toInt(), DatePicker.OnDateChangedListener { _, _, _, _ ->
            hasError()
        })
    }

    private fun getAgeFromBirthdate(): Int {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        val today = Calendar.getInstance()
        val birthdate = Calendar.getInstance()

        // The age is computed from the same string that value returns, so it always matches what
        // would be saved.
        val date = dateFormat.parse(value())
        birthdate.time = date

        val yearToday = today.get(Calendar.YEAR)
        val yearBirthdate = birthdate.get(Calendar.YEAR)
        val dayToday = today.get(Calendar.DAY_OF_YEAR)
        val dayBirthdate = birthdate.get(Calendar.DAY_OF_YEAR)
        val monthToday = today.get(Calendar.MONTH)
        val monthBirthdate = birthdate.get(Calendar.MONTH)
        val dayOfMonthToday = today.get(Calendar.DAY_OF_MONTH)
        val dayOfMonthBirthdate = birthdate.get(Calendar.DAY_OF_MONTH)
        // For example, someone born on the 15th of the current month, checked on the 10th, gets a
        // year difference of 18, and the day comparison lowers it to 17.
        var age = yearToday - yearBirthdate
        // One year less while this year's birthday is still ahead
        if(dayBirthdate - dayToday > 3 || monthBirthdate > monthToday || (monthBirthdate == monthToday && dayOfMonthBirthdate > dayOfMonthToday)) {
            age--
        }
        return age
    }

    /**
     * This is the key under which the date appears in the dialog's save payload.
     */
    override fun fieldName(): String = "date_of_birth"

    companion object {
        fun newInstance(initialValue: String): UserBirthdayPicker =
            UserBirthdayPicker().apply { arguments = UserInfoComponentFragment.makeArgs(initialValue) }
    }
}

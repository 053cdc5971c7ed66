/*
 * A dialog that shows one input sub-fragment for each requested user field (gender, weight,
 * birthday), seeds each from the stored user, and on save sends only the changed values to the
 * update service. newInstance stores the module set as JSON in the arguments, and onCreate reads
 * it back into mModules. onActivityCreated then either builds the child fragments or, after
 * recreation, gathers the children the child fragment manager restored, so mValues always holds
 * the current inputs. save checks every input for errors, collects the changed ones by field name,
 * and posts them wrapped under "user".
 */
package com.torlavel.challenge.phone.frag

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.torlavel.challenge.R
import com.torlavel.challenge.common.service.UpdateUserService
import com.torlavel.challenge.common.utils.Utils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class UpdateUserDialogFragment: DialogFragment() {
    internal var mSaveBtn: Button? = null
    internal var mCancelBtn: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the key, mModules stays null and buildModules adds nothing.
        if(arguments.containsKey(MODULES_KEY)) {
            // Generic types are erased at runtime, so Gson needs the full set type from a
            // TypeToken to rebuild a set of enum values.
            val moduleSetType = object : TypeToken<HashSet<Module>>() {}.type
            mModules = Gson().fromJson(arguments.getString(MODULES_KEY), moduleSetType)
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater?.inflate(R.layout.fragment_update_user_dialog, container, false)
        mSaveBtn = v?.findViewById(R.id.update_user_save_btn)
        mCancelBtn = v?.findViewById(R.id.update_user_cancel_btn)
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // On recreation the child fragments already exist, so building them again would add
        // duplicates; they are collected instead.
        if(savedInstanceState == null) buildModules()
        else childFragmentManager.fragments?.filterIsInstance<UserInfoComponentFragment>()?.let { mValues?.addAll(it) }
        setClickListeners()
    }

    private fun setClickListeners() {
        mCancelBtn?.setOnClickListener{
            dismiss()
        }
        mSaveBtn?.setOnClickListener{
            save()
        }
    }

    private fun buildModules() {
        // A null or empty module set leaves the dialog with no inputs.
        if((mModules?.size ?: 0) < 1) return

        val user = Utils.getUser(context)
        if(mModules?.contains(Module.GENDER) == true) {
            // A missing gender is passed as an empty string.
            val gender = user?.gender ?: ""
            val frag = UserGenderRadiogroupFragment.newInstance(gender)
            childFragmentManager.beginTransaction().add(R.id.update_user_content_container, frag).commit()
            mValues?.add(frag)
        }

        if(mModules?.contains(Module.WEIGHT) == true) {
            // When the user or weight is null, the input starts empty.
            val frag = UserWeightInput.newInstance(user?.weight?.toString() ?: "")
            childFragmentManager.beginTransaction().add(R.id.update_user_content_container, frag).commit()
            mValues?.add(frag)
        }

        if(mModules?.contains(Module.BIRTHDAY) == true) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            val hbcal = Calendar.getInstance()
            // A stored birthdate must be in yyyy-MM-dd form to parse. Otherwise the date is
            // derived from the age: userAge 30 gives today minus 30 years, and a null age gives
            // today minus 18 years.
            val d = if(user?.birthdate != null) {
                        dateFormat.parse(user.birthdate)
                    } else {
                        hbcal.time = Date()
                        hbcal.add(Calendar.YEAR, (user?.userAge?.toInt() ?: 18) * -1)
                        hbcal.time
                    }
            // Reformatting means the picker always receives a yyyy-MM-dd string, whichever branch
            // produced the date.
            val value = dateFormat.format(d)
            val frag = UserBirthdayPicker.newInstance(value)
            childFragmentManager.beginTransaction().add(R.id.update_user_content_container, frag).commit()
            mValues?.add(frag)
        }
    }

    /**
     * These are the inputs that save checks and reads, filled by buildModules or by the restore
     * path.
     */
    internal var mValues: HashSet<UserInfoComponentFragment>? = HashSet()

    fun save() {
        val errors = mValues?.filter{ value -> value.hasError()} //Look for errors in input
        // Any input error aborts the save and leaves the dialog open, so the user can fix it.
        if(errors?.isNotEmpty() == true) return //break so user can fix them
        val valuesToSave = HashMap<String, String>()
        // Only changed inputs are sent, keyed by fieldName. For example, a changed gender gives
        // {"user":{"gender":"Male"}}.
        mValues?.filter{ value -> value.hasChanged()}?.forEach{ val2 ->
            valuesToSave.put(val2.fieldName(), val2.value().toString())
            Log.e(javaClass.simpleName, val2.comparableValue())
        }
        // When nothing changed, no request is started, but the dialog still closes.
        if(valuesToSave.size > 0) {
            val payload = JsonObject().apply {
                add("user", Gson().toJsonTree(valuesToSave))
            }
            UpdateUserService.startAction(context, payload)
        }
        dismiss()
    }

    var mModules: Set<Module>? = null

    companion object {
        private val MODULES_KEY = "modules_key"

        fun newInstance(modules: HashSet<Module>): UpdateUserDialogFragment {
            val uudf = UpdateUserDialogFragment()
            val b: Bundle = Bundle()
            // The set is stored as a JSON string, for example ["GENDER","BIRTHDAY"], and onCreate
            // decodes it.
            b.putString(MODULES_KEY, Gson().toJson(modules))
            uudf.arguments = b
            return uudf
        }
    }

    enum class Module {
        GENDER,
        WEIGHT,
        BIRTHDAY
    }
}

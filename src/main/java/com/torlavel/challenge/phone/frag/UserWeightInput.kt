/*
 * Collects a user's weight as a whole number in a text field and reports it to the
 * UserInfoComponentFragment base through fieldName, value, comparableValue and hasError.
 * onCreateView finds the views, and onActivityCreated then fills the field with the initial text.
 * From onStart on, every text change revalidates the field so the error label stays current.
 * Instances are built through newInstance, which packs the initial text into the fragment
 * arguments.
 */
package com.torlavel.challenge.phone.frag

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.torlavel.challenge.R

class UserWeightInput : UserInfoComponentFragment() {
  var mWeightEt: EditText? = null
  var mErrorTv: TextView? = null

  override fun fieldName(): String {
    return "weight"
  }

  override fun hasError(): Boolean {
    // Accepts 65 to 500 inclusive, so 64 and 501 set the error text while 65 clears it; an empty
    // field reads as 0 and is therefore an error.
    if ((value() < 65) || (value() > 500)) {
      mErrorTv?.text = "Weight must be between 65 and 500"
      return true
    }
    mErrorTv?.text = ""
    return false
  }

  override fun value(): Int {
    // The text is read twice, once for the emptiness check and once for parsing; empty text yields
    // 0 instead of being parsed.
    return if (TextUtils.isEmpty(mWeightEt?.text.toString())) 0 else Integer.parseInt(mWeightEt?.text.toString())
  }

  /**
   * Returns the raw field text rather than the parsed number, so "070" and "70" compare as
   * different values.
   */
  override fun comparableValue(): String {
    return  mWeightEt?.text.toString()
  }

  override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater?.inflate(R.layout.fragment_user_weight_input, container, false)

    mWeightEt = view?.findViewById(R.id.user_weight_et) as EditText?
    mErrorTv = view?.findViewById(R.id.user_weight_error_tv) as TextView?

    return view
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // Runs after onCreateView has set mWeightEt, so the inherited mInitialInput lands in an
    // existing field.
    setDefaultState()
  }

  override fun onStart() {
    super.onStart()
    mWeightEt?.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable) {
      }

      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Validating on every keystroke keeps the error label in step with the text as it is
        // typed.
        hasError()
      }
    })
  }

  override fun onStop() {
    super.onStop()
  }

  fun setDefaultState() {
    mWeightEt?.setText(mInitialInput, TextView.BufferType.EDITABLE)
  }

  companion object {
    fun newInstance(initialValue: String): UserWeightInput {
      val fragment = UserWeightInput()
      fragment.arguments = UserInfoComponentFragment.makeArgs(initialValue)
      return fragment
    }
  }

}

/*
 * Shows details for one Workout that arrives as JSON in the fragment arguments. It binds a view
 * model, embeds a download fragment, and fills two horizontal rows, one for info items and one for
 * equipment. It then requests the workout session from the server. When that reply arrives, the
 * placeholder calories item in the info row is updated in place.
 */
package com.torlavel.challenge.phone.frag

import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.torlavel.challenge.R
import com.torlavel.challenge.common.api.TorlaVel
import com.torlavel.challenge.common.model.Workout
import com.torlavel.challenge.common.model.WorkoutSession
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.databinding.FragmentWorkoutDetailsBinding
import com.torlavel.challenge.phone.listview.WorkoutEquipmentAdapter
import com.torlavel.challenge.phone.listview.WorkoutInfoAdapter
import com.torlavel.challenge.phone.listview.WorkoutInfoItem
import com.torlavel.challenge.phone.player.DownloadFragment
import com.torlavel.challenge.phone.workout.WorkoutDetailsViewModel
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WorkoutDetailsFragment : Fragment() {
  private var binding: FragmentWorkoutDetailsBinding? = null

  private var mWorkoutInfoRV: RecyclerView? = null
  private var mEquipmentRV: RecyclerView? = null

  internal var mInfoAdapter: WorkoutInfoAdapter? = null
  private var mEquipmentAdapter: WorkoutEquipmentAdapter? = null

  private var mWorkoutInfoItems: List<WorkoutInfoItem>? = null

  var mWorkout: Workout? = null

  private var mCallback: Callback<WorkoutSession>? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (arguments != null) {
      // Reverses the Gson serialization done in newInstance; mWorkout stays null when there are no
      // arguments.
      mWorkout = Gson().fromJson(arguments.getString(ARG_PARAM_WORKOUT), Workout::class.java)
    }
  }

  override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // The non-null assertion throws if the framework passes a null inflater.
    binding = FragmentWorkoutDetailsBinding.inflate(inflater!!, container, false)

    mWorkoutInfoRV = binding?.root?.findViewById(R.id.workout_info_rv) as RecyclerView?
    mEquipmentRV = binding?.root?.findViewById(R.id.audio_workout_detail_equipment_rv) as RecyclerView?

    return binding?.root
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    mWorkout?.let{
      binding?.workout = WorkoutDetailsViewModel(it, Utils.getProgramTitleForWorkout(activity, it))
    }

    // setUpInfoRow must run before getWorkoutSessionData, because setCalories edits items in
    // mWorkoutInfoItems and would find nothing if the response came first.
    addDownloadModule()
    setUpInfoRow()
    setUpEquipmentRow()
    getWorkoutSessionData()
  }


  fun addDownloadModule(){
    childFragmentManager?.beginTransaction()?.replace(
            R.id.audio_workout_download_container,
            DownloadFragment.newInstance(mWorkout?.id ?: ""),
            DOWNLOAD_FRAGMENT_KEY)?.commit()
  }


  private fun setUpInfoRow(){

    // The list is kept in a field so that setCalories can later mutate the same item objects that
    // the adapter displays.
    mWorkoutInfoItems = generateWorkoutInfoItems()
    mInfoAdapter = WorkoutInfoAdapter(mWorkoutInfoItems, context)
    mWorkoutInfoRV?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    mWorkoutInfoRV?.adapter = mInfoAdapter

  }

  private fun generateWorkoutInfoItems(): ArrayList<WorkoutInfoItem> {

    var info = ArrayList<WorkoutInfoItem>()

    // A missing trainerId is looked up as 0; if no trainer is found, the Trainer item is left out.
    val trainer = Utils.getTrainerById(PreferenceManager.getDefaultSharedPreferences(context), mWorkout?.trainerId ?: 0)
    trainer?.let { info.add(WorkoutInfoItem("Trainer", trainer.firstName, trainer.photoUrl)) }
    info.add(WorkoutInfoItem("Duration", mWorkout?.durationLabel))
    // Difficulty is shown only when its label is non-null and non-empty, while Duration is always
    // added, even with a null label.
    if(mWorkout?.difficultyLabel.isNullOrEmpty().not()){
      info.add(WorkoutInfoItem("Difficulty", mWorkout?.difficultyLabel ?: null))
    }


    // This title string must match the one searched for in setCalories, and "---" stays visible
    // until a successful response replaces it.
    info.add(WorkoutInfoItem("Calories est.", "---"))

    return info
  }

  private fun setUpEquipmentRow() {
    // The equipment row gets an adapter and layout manager only when the workout lists at least
    // one equipment id.
    if ((mWorkout?.equipments?.size ?: 0) > 0) {
      mWorkout?.equipments?.let {
        mEquipmentAdapter = WorkoutEquipmentAdapter(Utils.getEquipmentWithIds(activity, it), context)
        mEquipmentRV?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        mEquipmentRV?.adapter = mEquipmentAdapter
      }
    }
  }

  private fun getWorkoutSessionData() {
    mCallback = object : Callback<WorkoutSession> {
      override fun onResponse(call: Call<WorkoutSession>?, response: Response<WorkoutSession>?) {
        // Replies to canceled calls are dropped so that a late reply does not update the views.
        if (call == null || call.isCanceled) return

        if (response != null && response.isSuccessful) {
          // A successful response with a null body still writes "---".
          setCalories(response.body()?.getCaloriesDisplay() ?: "---")
        }
      }

      override fun onFailure(call: Call<WorkoutSession>?, t: Throwable) {
        if (call == null || call.isCanceled) return
        Log.e(HomeFragment::class.java.simpleName, "onFailure: ")
      }
    }
    // No request is made when the workout or its id is null.
    mWorkout?.id?.let { TorlaVel.getWorkoutSession(activity, it, mCallback) }
  }


  private fun setCalories(caloriesDisplay: String) {
    mWorkoutInfoItems?.forEach {
      // Items are matched by their title text; every match updates its value and triggers a full
      // adapter refresh.
      if (it.title == "Calories est.") {
        it.value = caloriesDisplay
        mInfoAdapter?.notifyDataSetChanged()
      }
    }
  }

  companion object {

    private val DOWNLOAD_FRAGMENT_KEY = "downloads_fragment"
    val ARG_PARAM_WORKOUT = "arg_param_workout"

    fun newInstance(workout: Workout): WorkoutDetailsFragment {
      val fragment = WorkoutDetailsFragment()
      val args = Bundle()
      // Gson converts the Workout to a JSON string because the Bundle stores it as plain text.
      args.putString(ARG_PARAM_WORKOUT, Gson().toJson(workout))
      fragment.arguments = args
      return fragment
    }
  }

}

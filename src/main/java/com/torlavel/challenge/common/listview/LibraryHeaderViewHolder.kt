/*
 * Holds the library list header: a sort spinner plus a filter button and icon. The init block
 * fills the spinner from library_sort_options and wires it so that each selection posts a
 * LibraryOrderSelectionEvent with a sort clause on the bus and then passes the position to the
 * adapter's listener. The filter button only posts ShowFilterDialogEvent. bind restores the
 * spinner position and switches the button text and icon on isActive.
 */
package com.torlavel.challenge.common.listview

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner

import com.torlavel.challenge.R
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.LibraryOrderSelectionEvent
import com.torlavel.challenge.phone.listview.LibraryCursorAdapter
import com.torlavel.challenge.phone.otto.ShowFilterDialogEvent

class LibraryHeaderViewHolder(v: View, private val adapterSelectionListener: LibraryCursorAdapter.OnItemSelectedListener,
                              context: Context)
: RecyclerView.ViewHolder(v) {
    companion object {
        private const val TAG = "WorkoutViewHolder"
    }

    var filterBtn: Button
    var filterIv: ImageView
    var spinner: Spinner
    private val selectionListener: AdapterView.OnItemSelectedListener

    init {
        filterBtn = v.findViewById(R.id.library_header_filter_btn) as Button
        filterIv = v.findViewById(R.id.library_header_filter_iv) as ImageView
        spinner = v.findViewById(R.id.library_header_order_spinner) as Spinner

        // create adapter for spinner
        val mAdapter = ArrayAdapter<String>(
                context,
                R.layout.library_sort_spinner_tv,
                context.resources.getStringArray(R.array.library_sort_options))
        mAdapter.setDropDownViewResource(R.layout.library_sort_spinner_dropdown_tv)
        spinner.adapter = mAdapter
        selectionListener = object: AdapterView.OnItemSelectedListener {
            // The position indexes the library_sort_options array, so it must line up with the
            // cases in selectCorrectSortType; the bus post comes before the adapter callback.
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, position: Int, l: Long) {
                // bus post
                BusProvider.getInstance().post(LibraryOrderSelectionEvent(selectCorrectSortType(position)))
                // let the adapter know
                adapterSelectionListener.itemSelected(position)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
                // nothing, yet
            }
        }
        spinner.onItemSelectedListener = selectionListener

        filterBtn.setOnClickListener {
            // show filter
            BusProvider.getInstance().post(ShowFilterDialogEvent())
        }
    }

    /**
     * Fill the library header
     */
    fun bind(context: Context, isActive: Boolean, spinnerPosition: Int) {
        // Restoring the stored position keeps a recycled holder showing the adapter's current
        // order; if this changes the selection, the spinner can fire the listener again and repost
        // the event.
        spinner.setSelection(spinnerPosition)

        // An active filter shows "Edit" with the filled icon; otherwise "Find Workouts" with the
        // outline icon.
        if (isActive) {
            filterBtn.text = "Edit"
            filterIv.setImageDrawable(context.resources.getDrawable(R.drawable.ic_filters_filled))
        } else {
            filterBtn.text = "Find Workouts"
            filterIv.setImageDrawable(context.resources.getDrawable(R.drawable.ic_filters))
        }
    }

    /**
     * Build string with count in it (for the library header)
     *
     * @param workoutCount the number of workouts
     * @return the string
     */
    private fun buildWorkoutCount(workoutCount: Int): String {
        return "" + workoutCount + " Workouts"
    }

    /**
     * Turns a spinner index into a sort clause. The order of the cases must match the entries of
     * library_sort_options. Any index outside 0 to 2, for example 5, falls back to the same "_id
     * ASC" clause as index 0.
     */
    private fun selectCorrectSortType(position: Int): String {
        when (position) {
            0 -> return "_id ASC"
            1 -> return "air_date DESC"
            2 -> return "air_date ASC"
        }
        return "_id ASC"
    }

}

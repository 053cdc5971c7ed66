/*
 * Holds a header row view for a RecyclerView, adding no state.
 */
package com.torlavel.challenge.common.listview

import android.support.v7.widget.RecyclerView
import android.view.View

class HeaderViewHolder(v: View) : RecyclerView.ViewHolder(v)

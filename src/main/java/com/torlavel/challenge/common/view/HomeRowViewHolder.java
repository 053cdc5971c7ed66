/*
 * Holds a home row's header text, its nested RecyclerView and its empty-state text, looked up once
 * from the item view so binding code can reuse them.
 */
package com.torlavel.challenge.common.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torlavel.challenge.R;

public class HomeRowViewHolder extends RecyclerView.ViewHolder {
    public TextView rowHeaderTv;
    public RecyclerView recyclerView;
    public TextView emptyTv;

    public HomeRowViewHolder(View itemView) {
        super(itemView);
        rowHeaderTv = (TextView)itemView.findViewById(R.id.home_row_header_tv);
        recyclerView = (RecyclerView)itemView.findViewById(R.id.home_row_rv);
        emptyTv = (TextView)itemView.findViewById(R.id.home_row_empty_tv);
    }
}

/*
 * Holds an ordered list of HomeRow items, bound by Gson from a rows array or set directly.
 */
package com.torlavel.challenge.common.model;

import java.util.ArrayList;

public class HomeViewData {
    private ArrayList<HomeRow> rows;

    public ArrayList<HomeRow> getRows() {
        return rows;
    }

    public void setRows(ArrayList<HomeRow> rows) {
        this.rows = rows;
    }
}

// Stand-in for Play services fitness' DataSet: the data points of one DataSource. The app creates
// one and adds nothing to it.
package com.google.android.gms.fitness.data;

public class DataSet {

    private DataSet() {
    }

    public static DataSet create(DataSource dataSource) {
        return new DataSet();
    }
}

// Stand-in for Play services fitness' DataType: the kind of data a DataSource gives.
package com.google.android.gms.fitness.data;

public class DataType {

    public static final DataType TYPE_CALORIES_EXPENDED = new DataType();

    private DataType() {
    }
}

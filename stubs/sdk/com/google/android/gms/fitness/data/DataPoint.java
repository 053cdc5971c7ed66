// Stand-in for Play services fitness' DataPoint: the app only names the type.
package com.google.android.gms.fitness.data;

public class DataPoint {

    private DataPoint() {
    }
}

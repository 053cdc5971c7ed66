// Stand-in for Play services fitness' DataSource: where data points come from. Nothing reads one
// back, so the builder keeps nothing.
package com.google.android.gms.fitness.data;

import android.content.Context;

public class DataSource {

    public static final int TYPE_RAW = 0;

    public static class Builder {

        public Builder setAppPackageName(Context context) {
            return this;
        }

        public Builder setDataType(DataType dataType) {
            return this;
        }

        public Builder setName(String name) {
            return this;
        }

        public Builder setType(int type) {
            return this;
        }

        public DataSource build() {
            return new DataSource();
        }
    }

    private DataSource() {
    }
}

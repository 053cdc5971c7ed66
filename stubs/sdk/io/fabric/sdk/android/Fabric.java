// Stand-in for Fabric (io.fabric.sdk.android), which no registry serves here. with(...) only records the kits it was
// given; nothing is sent anywhere. Test hook: getKits().
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static List<Kit> sKits = Collections.emptyList();

    private Fabric() {
    }

    public static synchronized void with(Context context, Kit... kits) {
        sKits = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(kits)));
    }

    /** Test hook: the kits of the last with(...) call. */
    public static synchronized List<Kit> getKits() {
        return sKits;
    }
}

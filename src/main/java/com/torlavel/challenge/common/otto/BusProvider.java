package com.torlavel.challenge.common.otto;

import com.squareup.otto.Bus;

/**
 * Holds the app's one Otto bus. The bus keeps Otto's default ThreadEnforcer.MAIN: register,
 * unregister and post must run on the main thread, so services hand their posts to a main-thread
 * Handler first.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}

package com.brivirel.android.sessiontracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.reactivex.Observable;

/**
 * Emits each broadcast that matches the filter. The receiver is registered on subscribe and
 * unregistered when the subscription is disposed.
 */
public final class RxBroadcastReceiver {

    private RxBroadcastReceiver() {
    }

    public static Observable<Intent> create(final Context context, final IntentFilter filter) {
        return Observable.create(emitter -> {
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    emitter.onNext(intent);
                }
            };
            context.registerReceiver(receiver, filter);
            emitter.setCancellable(() -> context.unregisterReceiver(receiver));
        });
    }
}

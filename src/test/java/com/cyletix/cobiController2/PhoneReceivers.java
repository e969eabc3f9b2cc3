package com.cyletix.cobiController2;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host part (robolectric.properties): Android's activity manager ignores a receiver registered
 * again with an equal filter, so each broadcast reaches it once; Robolectric would add it twice.
 * Filters are compared by their actions, the only part the app's filters have.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class PhoneReceivers extends ShadowContextImpl {

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (registered.broadcastReceiver == receiver && sameActions(registered.intentFilter, filter)) {
                return null;
            }
        }
        return super.registerReceiver(receiver, filter);
    }

    private static boolean sameActions(IntentFilter a, IntentFilter b) {
        if (a.countActions() != b.countActions()) {
            return false;
        }
        for (int i = 0; i < a.countActions(); i++) {
            if (!b.hasAction(a.getAction(i))) {
                return false;
            }
        }
        return true;
    }
}

/*
 * Plain stand-in for Google's app indexing (not on Maven Central): start and end only log the
 * action, nothing goes over a network.
 */
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    public static final Api API = new Api();
    public static final IndexApi AppIndexApi = new IndexApi();

    public static final class IndexApi {
        /**
         * Returns void, where Play services' start returns a PendingResult.
         */
        public void start(GoogleApiClient client, Action action) {
            Log.v("AppIndex", "start " + action.name);
        }

        public void end(GoogleApiClient client, Action action) {
            Log.v("AppIndex", "end " + action.name);
        }
    }
}

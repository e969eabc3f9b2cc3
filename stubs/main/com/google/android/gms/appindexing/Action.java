/* Plain stand-in for Google's app indexing Action (not on Maven Central): only what ToyActivity calls. */
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {

    public static final String TYPE_VIEW = "view";

    final String name;

    private Action(String name) {
        this.name = name;
    }

    /**
     * Only the name is kept; type and both Uris are dropped.
     */
    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action(name);
    }
}

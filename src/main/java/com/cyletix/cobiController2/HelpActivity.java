/*
 * Shows the help layout as a plain screen, with no logic beyond setting its content view.
 */
package com.cyletix.cobiController2;

import android.app.Activity;
import android.os.Bundle;

//Ekran pomocy: jak sterowac zabawka
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}

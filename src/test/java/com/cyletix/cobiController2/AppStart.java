package com.cyletix.cobiController2;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (see README): the app on a phone with Bluetooth and location on, the toys named in
 * -Dtoys=Name,Name in range. It prints the screen in front after the 5 s scan and what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Phone phone = new Phone();
        // Comma-separated toy names, trimmed. One default name is used when the property is unset.
        String[] names = System.getProperty("toys", "Cobi21905").split(",");
        StandInToy[] toys = new StandInToy[names.length];
        for (int i = 0; i < names.length; i++) {
            // Addresses are numbered from 1 in two hex digits (index 0 gives :01), so every toy
            // differs. More than 255 names would produce three digits.
            toys[i] = new StandInToy(names[i].trim(), String.format("00:11:22:33:44:%02X", i + 1), StandInToy.Kind.SERIAL);
        }
        phone.launchNear(toys);

        StringBuilder out = new StringBuilder("Screen in front: " + phone.front().getClass().getSimpleName() + "\n");
        show(phone.front().getWindow().getDecorView(), out);
        // The latest dialog may belong to an earlier screen, so it is printed only while still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog:\n");
            show(dialog.getWindow().getDecorView(), out);
        }
        System.out.print(out);
    }

    /** Each visible text, and the resource name of each other visible view that has an id. */
    private static void show(View view, StringBuilder out) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            if (((TextView) view).getText().length() > 0) {
                out.append("  \"").append(((TextView) view).getText()).append("\"\n");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), out);
            }
        } else if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
            out.append("  [").append(view.getResources().getResourceEntryName(view.getId())).append("]\n");
        }
    }
}

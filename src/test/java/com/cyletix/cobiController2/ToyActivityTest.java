/*
 * Tests the toy screen reached the way the app reaches it: a Phone launches the list screen, a
 * StandInToy with the given model name advertises, and after the scan the toy screen is in front.
 * Helpers tap views and run the main looper so that writes reach the toy, then compare
 * toy.written() with framed commands and read back drawables, progress bars and rotation. Tests
 * cover power on and off, model-specific buttons, tilt driving with its 200 ms limit and dead
 * zone, help and pause, exit, a lost link and data coming from the toy.
 */
package com.cyletix.cobiController2;

import static com.cyletix.cobiController2.Converters.genCommand;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The toy screen, opened as the app opens it: the list screen finds the stand-in toy and connects. */
@RunWith(RobolectricTestRunner.class)
public class ToyActivityTest {

    /**
     * JUnit makes a new test instance per test, so each test gets a new Phone, which resets the
     * shared Config fields.
     */
    private final Phone phone = new Phone();
    private StandInToy toy;
    private ToyActivity screen;

    /**
     * Model name picks the toy's features; the address is the same in every test.
     */
    private void open(String name) {
        toy = new StandInToy(name, "00:11:22:33:44:01", StandInToy.Kind.SERIAL);
        phone.launchNear(toy);
        screen = (ToyActivity) phone.front();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Running with zero time processes posted work and opens or closes any activity that
        // changed.
        phone.run(Duration.ZERO);
    }

    /** Taps the button: the toy gets the command and the button shows the image. */
    private void press(int id, String command, int shown) {
        click(id);
        assertEquals(genCommand(command), toy.written());
        assertEquals(shown, image(id));
    }

    private int image(int id) {
        // Resource id the button's current drawable was created from.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int bar(int id) {
        return ((ProgressBar) screen.findViewById(id)).getProgress();
    }

    private void tilt(float x, float y) {
        // 300 ms pass first so this tilt falls outside the 200 ms limit since the last drive
        // command.
        phone.run(Duration.ofMillis(300));
        phone.tilt(x, y);
    }

    @Test
    public void tankWithTower_powerSendsOnAndOff_lightsOnlyWhileOn() {
        open("Cobi21905");
        assertEquals(R.drawable.model_czolg_2, image(R.id.model));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.icon_light_1).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.icon_tower_left).getVisibility());
        assertEquals(R.drawable.icon_tower_left, image(R.id.icon_tower_left));

        // Before power on, the lights button writes nothing.
        String before = toy.written();
        click(R.id.icon_light_1);
        assertEquals(before, toy.written());

        // Power on sends I, switches the image to icon_on and registers the accelerometer
        // listener.
        press(R.id.icon_off, "I", R.drawable.icon_on);
        assertTrue(phone.tiltControlOn(screen));
        press(R.id.icon_light_1, "P320", R.drawable.icon_light_1_click);
        press(R.id.icon_light_2, "P3100", R.drawable.icon_light_2_click);
        // Pressing the second light returns the first one to its unpressed image.
        assertEquals(R.drawable.icon_light_1, image(R.id.icon_light_1));
        press(R.id.icon_light_stop, "O3", R.drawable.icon_light_stop_click);
        press(R.id.icon_tower_left, "N440", R.drawable.icon_tower_left_click);

        tilt(2, 3);
        // Power off while driving sends O0 and F in one write, removes the tilt listener and
        // zeroes bar and rotation; the tower image resets while light stop keeps its pressed
        // image.
        click(R.id.icon_off);
        assertEquals(genCommand("O0") + genCommand("F"), toy.written());
        assertFalse(phone.tiltControlOn(screen));
        assertEquals(0, bar(R.id.progressbar_bottom));
        assertEquals(0f, screen.findViewById(R.id.model).getRotation(), 0f);
        assertEquals(R.drawable.icon_tower_left, image(R.id.icon_tower_left));
        assertEquals(R.drawable.icon_light_stop_click, image(R.id.icon_light_stop));
    }

    @Test
    public void bulldozerShowsShovel_andItsButtonsSendOnlyWhileOn() {
        open("Cobi21910");
        // The bulldozer reuses the tower buttons with shovel images, which send nothing while the
        // toy is off.
        assertEquals(R.drawable.icon_shovel_up, image(R.id.icon_tower_left));
        assertEquals(R.drawable.icon_shovel_down, image(R.id.icon_tower_right));
        String before = toy.written();
        click(R.id.icon_tower_right);
        assertEquals(before, toy.written());

        click(R.id.icon_off);
        press(R.id.icon_tower_left, "N440", R.drawable.icon_shovel_up_click);
        press(R.id.icon_stop, "O4", R.drawable.icon_stop_click);
        press(R.id.icon_tower_right, "P440", R.drawable.icon_shovel_down_click);
    }

    @Test
    public void tiltDrivesBothWheelsInOneWrite_atMostEvery200ms_deadZoneStops() {
        open("Cobi21905");
        click(R.id.icon_off);
        tilt(2, 3);
        // Tilt 2, 3 on the tank sends <P199><N220>, 12 characters in one write, within the 20-byte
        // limit.
        assertEquals(genCommand("P199") + genCommand("N220"), toy.written());
        assertTrue(toy.written().length() <= 20);
        assertEquals(99, bar(R.id.progressbar_bottom));
        assertEquals(0, bar(R.id.progressbar_top));
        assertEquals(-79f, screen.findViewById(R.id.model).getRotation(), 0f);

        // A second tilt right away, inside 200 ms, writes nothing new.
        phone.tilt(-2, -3);
        assertEquals(genCommand("P199") + genCommand("N220"), toy.written());

        tilt(-2, -3);
        // The opposite tilt swaps both signs, fills the top bar instead and turns the model the
        // other way.
        assertEquals(genCommand("N199") + genCommand("P220"), toy.written());
        assertEquals(99, bar(R.id.progressbar_top));
        assertEquals(79f, screen.findViewById(R.id.model).getRotation(), 0f);

        // A tilt of 0.2, 0.3 lies in the dead zone: both motors get stop commands and the bars go
        // to 0.
        tilt(0.2f, 0.3f);
        assertEquals(genCommand("O1") + genCommand("O2"), toy.written());
        assertEquals(0, bar(R.id.progressbar_top));
    }

    @Test
    public void jeepHidesLightsAndTower_andSteersAsCar() {
        open("Cobi21920");
        assertEquals(R.drawable.model_jeep, image(R.id.model));
        assertEquals(R.drawable.bg_jeep, shadowOf(screen.findViewById(R.id.layout_acitivty_toy).getBackground()).getCreatedFromResId());
        for (int id : new int[] {R.id.icon_light_1, R.id.icon_light_2, R.id.icon_light_stop, R.id.icon_tower_left, R.id.icon_stop, R.id.icon_tower_right}) {
            assertEquals(View.INVISIBLE, screen.findViewById(id).getVisibility());
        }
        click(R.id.icon_off);
        tilt(2, 3);
        // As a car, the same tilt 2, 3 gives P150 and P220, half the bottom bar and -20 degrees,
        // where the tank gave -79.
        assertEquals(genCommand("P150") + genCommand("P220"), toy.written());
        assertEquals(50, bar(R.id.progressbar_bottom));
        assertEquals(-20f, screen.findViewById(R.id.model).getRotation(), 0f);
    }

    @Test
    public void helpOpensHelpScreen_pauseWhileOnSendsStop_resumeRestartsTilt() {
        open("Cobi21905");
        // Powered on first, so leaving the screen has something to stop.
        click(R.id.icon_off);
        click(R.id.icon_help);
        HelpActivity help = (HelpActivity) phone.front();
        TextView shown = (TextView) ((ViewGroup) shadowOf(help).getContentView()).getChildAt(0);
        assertEquals(help.getString(R.string.help_text), shown.getText().toString());
        // Opening help pauses the toy screen, which sends only O0, without F, and removes the tilt
        // listener.
        assertEquals(genCommand("O0"), toy.written());
        assertFalse(phone.tiltControlOn(screen));

        // Finishing help resumes the toy screen, which registers the tilt listener again.
        help.finish();
        phone.run(Duration.ZERO);
        assertTrue(phone.front() == screen);
        assertTrue(phone.tiltControlOn(screen));
    }

    @Test
    public void exitWhileOnSendsOffAndClosesAfter200ms_listDropsLinkAndResets_appIndexingAround() {
        open("Cobi21905");
        click(R.id.icon_off);
        click(R.id.icon_exit);
        // Exit while on sends O0 and F at once but waits before finishing.
        assertEquals(genCommand("O0") + genCommand("F"), toy.written());
        assertFalse(screen.isFinishing());
        // 250 ms exceed the 200 ms wait, so the toy screen closes and the list comes back.
        phone.run(Duration.ofMillis(250));

        assertTrue(phone.front() instanceof ListDevicesActivity);
        TextView text = phone.front().findViewById(R.id.txtList);
        assertEquals(screen.getString(R.string.toys_disconnected), text.getText().toString());
        // The list screen has disconnected the toy and cleared the service reference.
        assertFalse(shadowOf(toy.gatt).isConnected());
        assertTrue(Config.mBluetoothLeService == null);
        assertEquals("start Toy Page", ShadowLog.getLogsForTag("AppIndex").get(0).msg);
        assertEquals("end Toy Page", ShadowLog.getLogsForTag("AppIndex").get(1).msg);
    }

    @Test
    public void lostLinkShowsDisconnectedAndGoesBack() {
        open("Cobi21905");
        // Losing the link shows a toast, finishes the toy screen and brings back the list.
        toy.dropLink();
        phone.run(Duration.ZERO);
        assertEquals(screen.getString(R.string.toys_disconnecting), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertTrue(phone.front() instanceof ListDevicesActivity);
    }

    @Test
    public void dataFromToyReachesReceiveMessage() {
        open("Cobi21905");
        // Data the toy sends reaches ToyActivity through the service broadcast, which logs it
        // under logmat.
        toy.send("B75");
        phone.run(Duration.ZERO);
        assertTrue(ShadowLog.getLogsForTag("logmat").stream()
                .anyMatch(log -> log.msg.equals("-> Okno ToyActivity-> receiveMessageFromBT: B75")));
    }
}

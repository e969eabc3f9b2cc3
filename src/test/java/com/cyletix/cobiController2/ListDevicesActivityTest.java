/*
 * Tests the list screen's start-up, scan and connect flow by driving the real app through Phone,
 * which opens and closes activities as Android does. Each test sets Bluetooth, location and
 * permission on a Phone, puts StandInToy devices in range, lets time pass and then checks the
 * status text, alerts, Config fields and which devices got GATT connections. Cases cover refused
 * Bluetooth or location, filtering of scan results, choosing among several toys, toys without a
 * serial port or without finished discovery, leaving during the scan and a lost link.
 */
package com.cyletix.cobiController2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListDevicesActivityTest {

    /**
     * Status line of the list screen; most tests check its text.
     */
    private static String text(Activity screen) {
        return ((TextView) screen.findViewById(R.id.txtList)).getText().toString();
    }

    /** The alert shows the message and its OK closes the screen. */
    private static void assertClosingAlert(Activity screen, int message) {
        // Takes the latest alert Robolectric recorded, so the caller must have just triggered it.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(message), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work so that the finish called from the OK handler has taken effect
        // before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bluetoothRefusedGivesClosingAlert() {
        // Bluetooth off, location on, permission granted: launching asks for Bluetooth through
        // startActivityForResult.
        ListDevicesActivity list = new Phone(false, true, true).launch();
        Intent ask = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(list).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertClosingAlert(list, R.string.ble_request_not_enable);
    }

    @Test
    public void locationPermissionDeniedGivesClosingAlert() {
        // Permission not granted, so the screen requests coarse location at start.
        ListDevicesActivity list = new Phone(true, true, false).launch();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered by calling the result handler directly with request code 2.
        list.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertClosingAlert(list, R.string.location_request_not_enable);
    }

    @Test
    public void locationOffOpensSettings_leftOffClosesAndTurnedOnScans() {
        // Location off: the screen opens location settings and shows the disconnected text while
        // waiting.
        Phone phone = new Phone(true, false, true);
        ListDevicesActivity list = phone.launch();
        Intent settings = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        assertEquals(list.getString(R.string.toys_disconnected), text(list));
        // Both halves return RESULT_CANCELED, so the screen must decide by the location mode it
        // reads back, not by the result code: left off closes, turned on scans.
        shadowOf(list).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertClosingAlert(list, R.string.location_request_not_enable);

        // Same Phone launched again; location is still off until the putInt below.
        ListDevicesActivity again = phone.launch();
        settings = shadowOf(again).getNextStartedActivityForResult().intent;
        Settings.Secure.putInt(phone.app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(again).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(again.getString(R.string.bte_search), text(again));
        // A registered LE scan callback shows the scan has started.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanKeepsSupportedNamedToysOnce_andOneToyConnectsAndOpensToyScreen() {
        Phone phone = new Phone();
        StandInToy speaker = new StandInToy("Speaker", "00:11:22:33:44:01", StandInToy.Kind.SERIAL);
        StandInToy unnamed = new StandInToy(null, "00:11:22:33:44:02", StandInToy.Kind.SERIAL);
        // The name is padded with spaces and still has to be recognised, and this toy advertises
        // twice below.
        StandInToy bulldozer = new StandInToy(" Cobi21910 ", "00:11:22:33:44:03", StandInToy.Kind.SERIAL);
        // Only one supported named toy remains after filtering, so the screen connects to it
        // without a chooser.
        ListDevicesActivity list = phone.launchNear(speaker, unnamed, bulldozer, bulldozer);

        assertTrue(phone.front() instanceof ToyActivity);
        assertEquals(list.getString(R.string.toys_connecting), text(list));
        assertEquals("00:11:22:33:44:03", Config.mDeviceAddress);
        // Model, background and feature flags are what setConfigToy sets for this model name.
        assertEquals(R.drawable.model_buldoger, Config.toy_model);
        assertEquals(R.drawable.bg_jeep, Config.toy_background);
        assertTrue(Config.toy_lights && Config.toy_shovel && !Config.toy_tower && !Config.toy_control_car);
        assertEquals(BluetoothLeService.SERIAL_CHARACTERISTIC, Config.characteristicTX_DATA.getUuid());
        // Devices with an unsupported or missing name never get a GATT connection.
        assertTrue(speaker.gatt == null && unnamed.gatt == null);
        // The duplicate advertisement leads to a single GATT connection, not two.
        assertEquals(1, shadowOf(bulldozer.device).getBluetoothGatts().size());
    }

    @Test
    public void severalToysGiveChooser_cancelShowsNoToySelected_tapConnectsThatToy() {
        // Two supported toys in range give a chooser dialog instead of a direct connection.
        Phone phone = new Phone();
        StandInToy tank = new StandInToy("Cobi21904", "00:11:22:33:44:01", StandInToy.Kind.SERIAL);
        StandInToy jeep = new StandInToy("Cobi21920", "00:11:22:33:44:02", StandInToy.Kind.SERIAL);
        ListDevicesActivity list = phone.launchNear(tank, jeep);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView toys = chooser.findViewById(R.id.list_toys);
        // Rows show model names in the order the toys advertised: Cobi21904 shows as T-72,
        // Cobi21920 as Jeep.
        assertEquals("T-72", ((TextView) toys.getChildAt(0).findViewById(R.id.nazwa)).getText().toString());
        assertEquals("Jeep", ((TextView) toys.getChildAt(1).findViewById(R.id.nazwa)).getText().toString());
        ImageView icon = toys.getChildAt(1).findViewById(R.id.ikona);
        assertEquals(R.drawable.model_jeep, shadowOf(icon.getDrawable()).getCreatedFromResId());
        chooser.cancel();
        // Running the looper lets the cancel listener update the status and show the Bluetooth
        // icon again.
        phone.run(Duration.ZERO);
        assertEquals(list.getString(R.string.not_select_toy), text(list));
        assertEquals(View.VISIBLE, list.findViewById(R.id.icon_bluetooth).getVisibility());

        // The Bluetooth icon starts a new scan; after its 5 s the chooser appears again.
        list.findViewById(R.id.icon_bluetooth).performClick();
        phone.run(Duration.ofSeconds(5));
        chooser = ShadowAlertDialog.getLatestAlertDialog();
        toys = chooser.findViewById(R.id.list_toys);
        // Tapping row 1 picks the jeep: the dialog closes, only that toy is connected and its
        // car-steering flag is set.
        shadowOf(toys).performItemClick(1);
        phone.run(Duration.ZERO);
        assertFalse(chooser.isShowing());
        assertTrue(phone.front() instanceof ToyActivity);
        assertEquals("00:11:22:33:44:02", Config.mDeviceAddress);
        assertTrue(Config.toy_control_car);
        assertTrue(tank.gatt == null);
    }

    @Test
    public void noToyFoundShowsNothingFound_andLogoOpensBrowser() {
        Phone phone = new Phone();
        // No toys in range; launchNear still lets the 5 s scan run out.
        ListDevicesActivity list = phone.launchNear();
        assertEquals(list.getString(R.string.toys_search_nothing), text(list));
        assertEquals(View.VISIBLE, list.findViewById(R.id.icon_bluetooth).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.progressBar).getVisibility());

        // The logo opens the browser at the maker's address.
        list.findViewById(R.id.logo_electronic).performClick();
        Intent browser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://toys.example/"), browser.getData());
    }

    @Test
    public void toyWithoutSerialPortGivesErrorToast() {
        Phone phone = new Phone();
        // NO_SERIAL finishes discovery without the serial characteristic, so displayGattServices
        // returns false, a toast appears and the list stays in front.
        StandInToy toy = new StandInToy("Cobi21905", "00:11:22:33:44:01", StandInToy.Kind.NO_SERIAL);
        ListDevicesActivity list = phone.launchNear(toy);
        assertEquals(list.getString(R.string.btn_error_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(phone.front() == list);
    }

    @Test
    public void toyThatNeverFinishesDiscoveryIsConnectedAgainAtMostTwice_stillConnecting() {
        Phone phone = new Phone();
        // NO_DISCOVERY connects but never finishes discovery, which makes the screen reconnect on
        // a timer.
        StandInToy toy = new StandInToy("Cobi21905", "00:11:22:33:44:01", StandInToy.Kind.NO_DISCOVERY);
        ListDevicesActivity list = phone.launchNear(toy);
        assertEquals(1, shadowOf(toy.device).getBluetoothGatts().size());
        phone.run(Duration.ofSeconds(4));
        // After 4 s a second GATT client exists while the text still says connecting.
        assertEquals(2, shadowOf(toy.device).getBluetoothGatts().size());
        assertEquals(list.getString(R.string.toys_connecting), text(list));
        phone.run(Duration.ofSeconds(30));
        // After 30 s more there are three in all, and no further attempts follow.
        assertEquals(3, shadowOf(toy.device).getBluetoothGatts().size());
        // Dropping the link ends the connecting state with the disconnected text.
        toy.dropLink();
        phone.run(Duration.ZERO);
        assertEquals(list.getString(R.string.toys_disconnected), text(list));
    }

    @Test
    public void leavingTheScreenDuringTheScanConnectsNothing() {
        Phone phone = new Phone();
        StandInToy toy = new StandInToy("Cobi21905", "00:11:22:33:44:01", StandInToy.Kind.SERIAL);
        // Launched without running time, so the scan is still in progress when the screen
        // finishes.
        ListDevicesActivity list = phone.launch();
        toy.advertise();
        list.finish();
        // The first run closes the screen; the second lets the scan's 5 s pass, which must then
        // connect nothing and leave no scan callback registered.
        phone.run(Duration.ZERO);
        phone.run(Duration.ofSeconds(5));
        assertTrue(toy.gatt == null);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void lostLinkResetsScreenToDisconnected() {
        Phone phone = new Phone();
        // Discovery never finishes, so the screen stays in its connecting state until the link
        // drops.
        StandInToy toy = new StandInToy("Cobi21905", "00:11:22:33:44:01", StandInToy.Kind.NO_DISCOVERY);
        ListDevicesActivity list = phone.launchNear(toy);
        assertEquals(list.getString(R.string.toys_connecting), text(list));
        toy.dropLink();
        phone.run(Duration.ZERO);
        assertEquals(list.getString(R.string.toys_disconnected), text(list));
        assertEquals(View.VISIBLE, list.findViewById(R.id.icon_bluetooth).getVisibility());
        // A lost link also clears the shared service reference.
        assertTrue(Config.mBluetoothLeService == null);
    }
}

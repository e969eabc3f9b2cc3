package com.cyletix.cobiController2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host: a phone under Robolectric that starts the app as Android does. It opens the activities
 * that the app starts and closes those it finishes; bindService reaches the real
 * BluetoothLeService (robolectric.bindRealServices, set in the pom).
 */
class Phone {

    final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    /** A new app process, with Bluetooth, location and the location permission as given. */
    Phone(boolean bluetooth, boolean location, boolean permission) {
        // Only these Config statics are reset. The toy features stay as the last test set them,
        // until a new toy is chosen.
        Config.mBluetoothLeService = null;
        Config.characteristicTX_DATA = null;
        Config.toy_actived = false;
        // The accelerometer is added so the toy screen's tilt control can register.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
        // LOCATION_MODE is set in both cases so the screen reads on or off explicitly.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                location ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
        if (permission) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    Phone() {
        this(true, true, true);
    }

    /** Taps the app's icon: the manifest's launcher activity opens. */
    ListDevicesActivity launch() {
        // The launcher comes from the manifest. The cast below fails if that activity is not
        // ListDevicesActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        screens.push(Robolectric.buildActivity(activityClass(launcher), launcher).setup());
        return (ListDevicesActivity) screens.peek().get();
    }

    /** Taps the app's icon with these toys in range and lets the 5 s scan run. */
    ListDevicesActivity launchNear(StandInToy... toys) {
        ListDevicesActivity list = launch();
        for (StandInToy toy : toys) {
            toy.advertise();
        }
        // Five seconds, the length of the list screen's scan.
        run(Duration.ofSeconds(5));
        return list;
    }

    /** The accelerometer reads this tilt (x, y; z is gravity). */
    void tilt(float x, float y) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, 9.81f}).build());
    }

    boolean tiltControlOn(SensorEventListener screen) {
        return shadowOf(sensors).hasListener(screen);
    }

    Activity front() {
        return screens.peek().get();
    }

    /** Lets time pass, opening the app's activities as they are started and closing finished ones. */
    void run(Duration time) {
        // Time passes first. Then started and finished activities are handled one at a time until
        // nothing changes.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        while (!screens.isEmpty()) {
            ActivityController<? extends Activity> top = screens.peek();
            Intent next = shadowOf(app).peekNextStartedActivity();
            // A finishing top is removed first. The one below is restarted and resumed before the
            // finished one stops, the order Android uses.
            if (top.get().isFinishing()) {
                screens.pop().pause();
                if (!screens.isEmpty()) {
                    screens.peek().restart().resume();
                }
                top.stop().destroy();
            } else if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                // Consumes the intent so the activity opens once.
                shadowOf(app).getNextStartedActivity();
                // Pause the old screen, set up the new one, then stop the old one, as Android
                // orders it.
                top.pause();
                screens.push(Robolectric.buildActivity(activityClass(next), next).setup());
                top.stop();
            } else {
                break;
            }
            // Lets work posted by the lifecycle calls run before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Needs an explicit component; run only passes intents that have one.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

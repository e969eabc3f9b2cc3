/*
 * Stand-in for the toy, a BLE device, on Robolectric's Bluetooth shadows: it advertises its name
 * to the app's LE scan, answers connectGatt with the serial service (write and notify), goes
 * connected once connectGatt has returned, keeps the bytes written to it and can notify.
 */
package com.cyletix.cobiController2;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.UUID;

public class StandInToy {

    /** SERIAL: a working toy; NO_SERIAL: its service lacks the serial port; NO_DISCOVERY: it never finishes discovery. */
    public enum Kind { SERIAL, NO_SERIAL, NO_DISCOVERY }

    public final BluetoothDevice device;
    public BluetoothGatt gatt;
    private final BluetoothGattCharacteristic serial;

    public StandInToy(String name, String address, Kind kind) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        serial = new BluetoothGattCharacteristic(BluetoothLeService.SERIAL_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        serial.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        UUID serviceUuid = kind == Kind.NO_SERIAL ? UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb") : BluetoothLeService.SERIAL_SERVICE;
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(serial);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            if (kind != Kind.NO_DISCOVERY) {
                shadowOf(newGatt).addDiscoverableService(service);
            }
            shadowOf(newGatt).allowCharacteristicNotification(serial);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(newGatt).notifyConnection(address));
        });
    }

    /** Shows the toy to every LE scan running now. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            // The scan record is empty and the RSSI fixed at -60, so only the device name tells
            // the toy apart.
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /** The last bytes written to the toy, as text. */
    public String written() {
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        // Null until the app has written anything.
        return bytes == null ? null : new String(bytes);
    }

    /** Notifies the serial characteristic, as the toy does only once the app has turned notifications on. */
    public void send(String text) {
        BluetoothGattDescriptor config = serial.getDescriptor(BluetoothLeService.CLIENT_CHARACTERISTIC_CONFIG);
        if (Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            byte[] value = text.getBytes();
            serial.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, serial, value);
        }
    }

    /** The link is lost (the toy is turned off or out of range). */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }
}

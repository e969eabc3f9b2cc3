/*
 * Holds one BLE GATT connection at a time and reports its progress to the screens as broadcast
 * intents. A bound activity calls initialize and then connect with a device address. The GATT
 * callback then broadcasts the connection, starts service discovery, turns on notifications from
 * the serial characteristic and broadcasts that services were discovered. Values that arrive by
 * read or notification are rebroadcast as text in EXTRA_DATA. Screens write through
 * writeCharacteristic on the current connection, and displayGattServices stores the serial
 * characteristic in Config for them to write to.
 */
package com.cyletix.cobiController2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Bound service that holds the GATT connection to the toy and tells the screens about it by
 * broadcasts (see Config.makeGattUpdateIntentFilter).
 */
public class BluetoothLeService extends Service {

    /**
     * Actions of the broadcasts this service sends; receivers pick them up through the filter that
     * Config builds from these same constants.
     */
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    //Serwis i charakterystyka portu szeregowego zabawki
    public static final UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor; writing the enable-notification
     * value to it asks the remote device to push changes of its characteristic.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Bound clients cast the returned binder to LocalBinder and call getService to reach this
     * instance directly.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Address of the last connectGatt call; connect compares against it to reuse the existing GATT
     * object.
     */
    private String mBluetoothDeviceAddress;

    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                // Discovery starts only once the link is up; its result comes back in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Notifications are requested before screens hear that services are ready, so the
                // serial port is set up by the time they start using it.
                enableNotification(gatt);
                sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            } else {
                // A failed discovery sends no broadcast, so listening screens keep waiting in
                // their connecting state.
                Log.v("logmat", "onServicesDiscovered: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastData(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications pushed by the toy arrive here, after enableNotification has written
            // the descriptor.
            broadcastData(characteristic);
        }
    };

    private void broadcastData(BluetoothGattCharacteristic characteristic) {
        final byte[] data = characteristic.getValue();
        if (data != null) {
            // Bytes become a String in the platform default charset; for example the bytes of B75
            // reach receivers as the text B75.
            sendBroadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, new String(data)));
        }
    }

    //Wlaczamy powiadomienia z portu szeregowego, jezeli zabawka go ma
    private void enableNotification(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findSerial(gatt.getServices());
        if (characteristic == null) {
            return;
        }
        // This only enables local delivery of notifications; the descriptor write below is what
        // tells the toy to send them.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        // False when the system has no Bluetooth manager or the manager returns no adapter;
        // connect then refuses every address.
        return mBluetoothAdapter != null;
    }

    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.v("logmat", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        //Ponowne polaczenie z tym samym urzadzeniem
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            // Same address with a GATT object still held: reconnect it instead of opening a second
            // client to the same device.
            return mBluetoothGatt.connect();
        }
        if (mBluetoothGatt != null) {
            // The old client is closed before a new one replaces it, so only one GATT object is
            // held at a time.
            mBluetoothGatt.close();
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // True here means only that the attempt started; the outcome arrives later in
        // onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Keeps the GATT object, so a later connect to the same address reuses it; the
            // callback then broadcasts ACTION_GATT_DISCONNECTED.
            mBluetoothGatt.disconnect();
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            return null;
        }
        return mBluetoothGatt.getServices();
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null) {
            return false;
        }
        // False without a connection; otherwise the platform's result of queueing the write.
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Finds the toy's serial characteristic among the discovered services and keeps it in
     * Config.characteristicTX_DATA; false when the toy has none.
     */
    public static boolean displayGattServices(List<BluetoothGattService> gattServices) {
        BluetoothGattCharacteristic characteristic = findSerial(gattServices);
        if (characteristic == null) {
            return false;
        }
        Config.characteristicTX_DATA = characteristic;
        return true;
    }

    private static BluetoothGattCharacteristic findSerial(List<BluetoothGattService> gattServices) {
        for (BluetoothGattService gattService : gattServices) {
            // A characteristic counts only inside the serial service; the first match in list
            // order is returned.
            BluetoothGattCharacteristic characteristic = SERIAL_SERVICE.equals(gattService.getUuid())
                    ? gattService.getCharacteristic(SERIAL_CHARACTERISTIC) : null;
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }
}

package com.cyletix.cobiController2;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.IntentFilter;

/**
 * State shared by the list screen and the toy screen: the bound BLE service, the chosen toy, its
 * serial characteristic and the features of its model (set by ListDevicesActivity.setConfigToy).
 */
public class Config {

    /**
     * Static, so these live as long as the process. Phone resets the service, the characteristic
     * and toy_actived for each test.
     */
    public static BluetoothLeService mBluetoothLeService;
    public static String mDeviceAddress;
    public static String mDeviceName;
    public static BluetoothGattCharacteristic characteristicTX_DATA;

    /**
     * These defaults apply only when the class loads. A newly chosen toy must set its features
     * again.
     */
    public static boolean toy_actived = false;
    public static int toy_background;
    public static int toy_model;
    public static boolean toy_lights = false;
    public static boolean toy_shovel = false;
    public static boolean toy_tower = false;
    public static boolean toy_control_car = false;

    //Zdarzenia wysylane przez BluetoothLeService
    public static IntentFilter makeGattUpdateIntentFilter() {
        // Must list every action BluetoothLeService sends, or receivers never see it.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }
}

/*
 * Scans for nearby Bluetooth LE toys, keeps the ones whose names contain a supported fragment, and
 * connects to one of them. After each scan, finding none shows a message, finding one connects to
 * it automatically, and finding several opens a chooser dialog. Connecting stores the address and
 * name in shared Config fields, sets the toy's feature flags, binds BluetoothLeService, and
 * registers a receiver for GATT broadcasts. A connected broadcast starts a 3-second check that
 * rebinds at most twice, unless a services-discovered broadcast cancels it first; a successful
 * service check then opens ToyActivity. On Android 6 and later, a scan starts only once coarse
 * location permission is granted and location is switched on.
 */
package com.cyletix.cobiController2;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ListDevicesActivity extends Activity {

    /**
     * Request codes that route results back to onActivityResult and onRequestPermissionsResult;
     * the value 2 is used for the runtime permission request.
     */
    private static final int REQUEST_ENABLE_BT = 1;								//zmienna do wlaczenia bluetooth
    private static final int ACCESS_COARSE_LOCATION = 2;						//Zmien do zapytania o lokalizacje
    private static final int REQUEST_ACTION_LOCATION_SOURCE_SETTINGS = 3;		//Zmienna do wlaczenia lokalizacji dla Android 6

    private static final int gray_rssi = -90;
    private static final int min_rssi = 30;                                     //Minimalna wartosc
    private static final int max_rssi = 120;                                    //Maksymalna wartosc

    private Handler mHandler;                                                   //Handler do skanowania urzadzen po BT
    /**
     * Milliseconds passed to postDelayed; when this time has passed, the scan stops and the found
     * toys are evaluated.
     */
    private static final long SCAN_TIME = 5000;                                 //Czas skanowania zabawek BT
    private BluetoothAdapter mBluetoothAdapter;									//Adapter do komunikowania sie z BT
    /**
     * Set just before startLeScan and cleared when the scan stops. The delayed stop runnable
     * checks it, so a scan already stopped by scanLeDevice(false) is not evaluated a second time.
     */
    private boolean mScanning;                                                  //Czy skanujemy

    /**
     * Kept in step with mListToys: each accepted device is added to both lists together, and this
     * list is only used for the duplicate check.
     */
    private ArrayList<BluetoothDevice> listBTdevices;                           //Tworze tablice zawierajaca urzadzenia w poblizu
    private ToysAdapter toysAdapter;                                            //Adapter dla ListView
    /**
     * Kept so that a click on a list item can dismiss the chooser before connecting.
     */
    private AlertDialog ad;                                                     //Dialog do wybrania urzadzenia z listy

    private ImageView logo_electronic;
    private TextView txtList;
    private ImageView icon_exit;
    private ImageView icon_bluetooth;
    private ProgressBar progressBar;

    /**
     * Read once in onCreate; values at or above Android 6 make scanning depend on location being
     * enabled.
     */
    private int currentapiVersion = 0;                                          //Wersja androida

    private boolean mConnected = false;                                         //Czy polaczenie z bluetooth przeszlo, czyli mamy juz urzadzenie
    private boolean mConnectedService = false;                                  //Czy active_service bluetooth sie wlaczyl
    /**
     * Read by ToysAdapter and by the post-scan decision, so its order is the order of the rows in
     * the chooser.
     */
    private List<Toys> mListToys = new ArrayList<Toys>();                       //Lista zabawek, ktore zostaly znalezione w poblizu

    /**
     * Never reassigned in this class, so the check timer always takes the retry branch until the
     * retry limit is reached.
     */
    private boolean reconnect_if_disconnect = true;                             //Parametr, ktory jezeli sie laczymy i juz bylo to ma ponowic probe
    /**
     * Only ever incremented, never reset here, so one activity instance makes at most two rebind
     * attempts.
     */
    private Integer number_reconnect = 0;                                       //Liczba prob polaczen, jezeli za duzo, to ok
    private Handler handler = new Handler();
    /**
     * True from the moment the check timer fires until the next disconnect or services-discovered
     * broadcast, so the disconnect caused by a retry's own teardown does not reset the screen.
     */
    private boolean handler_run = false;
    /**
     * Tracks registration so the receiver is never registered twice, and so onDestroy unregisters
     * it only while it is registered.
     */
    private boolean mReceiverRegistered = false;                                //Czy mGattUpdateReceiver jest zarejestrowany

    //Zdarzenie po połączeniu się z serwisem BlueTooth
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // Stores the bound service in the shared Config field so other screens use the same
        // instance. If initialize fails, the activity is closed. Otherwise it connects to
        // Config.mDeviceAddress, which must already be set before binding.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Config.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!Config.mBluetoothLeService.initialize()) {
                Log.v("logmat", "Unable to initialize Bluetooth");
                finish();
                return;
            }
            // Automatyczny cennect do devicee po starcie
            Config.mBluetoothLeService.connect(Config.mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the shared reference so the other code paths see that no service is bound.
            Config.mBluetoothLeService = null;
        }
    };

    /**
     * Called on each connected broadcast. After 3000 ms, unless services-discovered has removed
     * the callback, it tears down the connection and rebinds. With number_reconnect at 0 or 1 it
     * retries (the count becomes 1, then 2). At 2 it only logs and clears handler_run.
     */
    public void startCheckTimer() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.v("logmat", "startCheckTimer()");
                handler_run = true;
                if (reconnect_if_disconnect) {
                    Log.v("logmat", "startCheckTimer -> Laczymy sie ponownie");
                    if (number_reconnect < 2) {
                        Log.v("logmat", "ROZŁĄCZONO - ŁĄCZYMY PONOWNIE!");

                        // The service may already be null or unbound; any exception here is logged
                        // and the rebind still goes ahead.
                        try {
                            unbindService(mServiceConnection);
                            Config.mBluetoothLeService.disconnect();
                            Config.mBluetoothLeService = null;
                        } catch (Exception e) {
                            Log.v("logmat", "eeee:" + e.toString());
                        }

                        Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
                        // The new binding reaches onServiceConnected, which connects again to the
                        // stored address.
                        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

                        registerGattUpdateReceiver();

                        number_reconnect++;
                        // handler_run stays set until the receiver gets the DISCONNECTED broadcast
                        // of the teardown above.
                        return;
                    } else {
                        Log.v("logmat", "Rozłączono - było za dużo prób, koniec");
                    }
                }
                // Cleared when no retry was started, as when the retry limit is reached.
                handler_run = false;
            }
        }, 3000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Ustawiamy widok
        setContentView(R.layout.activity_list_devices);

        //Lista znalezionych urzadzen z bluetooth
        listBTdevices = new ArrayList<BluetoothDevice>();

        //Adapter listy listyToyActivity
        toysAdapter = new ToysAdapter();

        currentapiVersion = Build.VERSION.SDK_INT;
        Log.v("logmat", "Wersja androida: " + currentapiVersion);

        //Dla telefonow z wersja 6 zawsze trzeba u zytkownika sprawdzac uprawnienie do lokalizacji
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            Log.v("logmat", "Android >= 6");
            // If the permission is missing, the answer arrives in onRequestPermissionsResult; if
            // it is granted, checkLocation may open the location settings.
            if (!checkACCESS_COARSE_LOCATIONPermission(getApplicationContext()))
            {
                // No explanation needed, we can request the permission.
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION);

            } else {
                checkLocation(getApplicationContext());
            }
        }

        //Ustawiamy widoki
        logo_electronic = findViewById(R.id.logo_electronic);
        txtList = findViewById(R.id.txtList);
        progressBar = findViewById(R.id.progressBar);
        icon_exit = findViewById(R.id.icon_exit);
        icon_bluetooth = findViewById(R.id.icon_bluetooth);

        //Logo electronic
        logo_electronic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://toys.example/"));
                startActivity(browserIntent);
            }
        });

        //Przycisk wyjdz
        icon_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
                System.exit(0);
            }
        });

        //Przycisk wyszukaj bluetooth
        icon_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                scanLeDevice(true);
            }
        });

        // Kept separate from handler, because services-discovered clears every callback on handler
        // and must not cancel a pending scan end.
        mHandler = new Handler();

        // Inicjalizacja bluetooth adapter
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is null on devices without Bluetooth; that case falls into the
        // enable-request branch below.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        //Sprawdzamy czy jest wlaczone BT
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // The user's answer comes back in onActivityResult under REQUEST_ENABLE_BT.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            //Wlacz bt
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            if (currentapiVersion < Build.VERSION_CODES.M) {
                //Szukamy urzadzen BT
                scanLeDevice(true);
            } else {
                // If location is off, no scan starts here; the settings result started by
                // checkLocation starts it instead.
                if (isLocationEnabled(getApplicationContext()))
                    scanLeDevice(true);
            }
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the location request is handled. A denied or cancelled request, where the result
        // array is empty, shows an alert whose OK button closes the activity.
        switch (requestCode) {
            case ACCESS_COARSE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v("logmat", "Uprawnienia przyznane");
                    checkLocation(getApplicationContext());
                } else {
                    Log.v("logmat", "REQUEST PERMISSION_GRANTED - ERROR!");
                    showAlert(getString(R.string.information), getString(R.string.location_request_not_enable), true);
                }
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The two request checks are independent ifs, and each code is handled only by its own
        // block.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                // On Android 6+ the scan starts here only if location is on, as in onCreate;
                // otherwise the location path starts it.
                if (currentapiVersion < Build.VERSION_CODES.M || isLocationEnabled(getApplicationContext())) {
                    scanLeDevice(true);
                }
            } else {
                showAlert(getString(R.string.information), getString(R.string.ble_request_not_enable), true);
            }
        }

        //Odpowiedz dla Androida 6
        if (requestCode == REQUEST_ACTION_LOCATION_SOURCE_SETTINGS) {
            // Re-reads the setting itself rather than the result code, because the user may leave
            // the settings screen without changing anything.
            if (isLocationEnabled(getApplicationContext())) {
                Log.v("logmat", "Lokalizacja wlaczona");
                scanLeDevice(true);
            } else {
                Log.v("logmat", "BRAK WLACZONEJ LOKALIZACJI");
                showAlert(getString(R.string.information), getString(R.string.location_request_not_enable), true);
            }
        }
    }

    /**
     * Runs on first start and again on returning from ToyActivity. A live service is disconnected
     * and the screen is reset, so the user has to scan again. A scan that is still running is left
     * alone.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the unregister in onPause.
        registerGattUpdateReceiver();

        // A non-null service here means an earlier connection is still held, which is dropped
        // along with both lists.
        if (Config.mBluetoothLeService != null) {
            Config.mBluetoothLeService.disconnect();
            listBTdevices.clear();
            mListToys.clear();
            mConnected = false;

            Config.mBluetoothLeService = null;

            icon_bluetooth.setVisibility(View.VISIBLE);
            txtList.setText(getString(R.string.toys_disconnected));
            progressBar.setVisibility(ProgressBar.INVISIBLE);
        } else {
            // While a scan is running, the lists and progress UI must stay as they are, or the
            // results would be lost.
            if (!mScanning) {
                listBTdevices.clear();
                mListToys.clear();

                icon_bluetooth.setVisibility(View.VISIBLE);
                txtList.setText(getString(R.string.toys_disconnected));
                progressBar.setVisibility(ProgressBar.INVISIBLE);


                mConnected = false;
                Config.mBluetoothLeService = null;

            }
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        Log.v("logmat", "onPause ListDevicesActivity");

        // mReceiverRegistered is cleared so the next registerGattUpdateReceiver call registers the
        // receiver again.
        unregisterReceiver(mGattUpdateReceiver);
        mReceiverRegistered = false;

    }

    @Override
    protected void onDestroy() {
        // The order matters: pending runnables go first, then the scan, the receiver and the
        // binding. The shared service is disconnected last.
        Log.v("logmat", "onDestroy ListDevicesActivity");
        // A pending scan end or reconnect check would otherwise still bind and register after this.
        mHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        if (mScanning)
            scanLeDevice(false);
        if (mReceiverRegistered)
            unregisterReceiver(mGattUpdateReceiver);
        super.onDestroy();
        try {
            // unbindService throws if nothing is bound, which is the case when no toy was ever
            // connected.
            unbindService(mServiceConnection);
        } catch (Exception e) {
            Log.v("logmat", "onDestroy ListDevicesActivity, unbindService: " + e.toString());
        }
        if (Config.mBluetoothLeService != null) {
            Config.mBluetoothLeService.disconnect();
            Config.mBluetoothLeService = null;
        }
    }


    //Sprawdzamy czy jest pozwolenie na uzywanie Location Permission w celu korzystania z urzadzen BT
    private boolean checkACCESS_COARSE_LOCATIONPermission(Context context) {
        // Checks the permission for the caller or this app; the result decides in onCreate whether
        // a permission request is needed.
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When location is on this only logs; when it is off, it opens the system location settings,
     * whose result is handled under REQUEST_ACTION_LOCATION_SOURCE_SETTINGS.
     */
    public void checkLocation(Context context) {
        if (isLocationEnabled(context)) {
            Log.v("logmat", "Lokalizacja wlaczona");
        } else {
            Log.v("logmat", "BRAK WLACZONEJ LOKALIZACJI");
            Intent enableLocationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(enableLocationIntent, REQUEST_ACTION_LOCATION_SOURCE_SETTINGS);
        }
    }

    /**
     * A missing LOCATION_MODE setting leaves the mode at LOCATION_MODE_OFF, so it reports
     * location as disabled.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // Any mode other than off counts as enabled, including the battery-saving and device-only
        // modes.
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * The dialog cannot be cancelled, so only OK dismisses it; with ifclose true, OK also closes
     * the activity.
     */
    public void showAlert(String tytul, String tresc, Boolean ifclose) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(tytul);
        alert.setCancelable(false);
        alert.setMessage(tresc);
        if (ifclose) {
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {
            alert.setPositiveButton("OK", null);
        }
        alert.show();
    }

    private void msg(String message) {
        // Uses the application context, so the toast does not depend on this activity.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Precondition: Config.mDeviceAddress and Config.mDeviceName are already set, because
     * onServiceConnected connects to that address.
     */
    private void connectToy() {
        Log.v("logmat", "Laczymy z zabawka o adresie:" + Config.mDeviceAddress);

        //usuwamy jak juz bylo
        if (Config.mBluetoothLeService != null) {
            Log.v("logmat", "bylo polaczenie - usuwamy");

            unbindService(mServiceConnection);
            Config.mBluetoothLeService.disconnect();
            Config.mBluetoothLeService = null;
        }

        // Shows the connecting text while the bind and the GATT connection are in progress.
        txtList.setText(getString(R.string.toys_connecting));

        // A second unbind covers a binding that is left over after the service reference was
        // cleared, for example by a disconnect broadcast.
        try {
            unbindService(mServiceConnection);
        } catch (Exception e) {
            Log.v("logmat", "unbindService:" + e.toString());
        }

        // The feature flags are set before binding, so they are ready by the time ToyActivity
        // opens.
        setConfigToy(Config.mDeviceName);
        Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        // Ensures that broadcasts are received even if onResume has not registered the receiver
        // yet.
        registerGattUpdateReceiver();
    }

    // Registers the receiver unless it already is: onResume, connectToy and a retry all call this,
    // and connectToy or a retry may run while this screen is paused.
    private void registerGattUpdateReceiver() {
        if (!mReceiverRegistered)
            registerReceiver(mGattUpdateReceiver, Config.makeGattUpdateIntentFilter());
        mReceiverRegistered = true;
    }

    //Sprawdzamy czy jest dodana zabawka do Aplikacji
    private Boolean checkToySupported(String name_toy) {
        // Substring matching, so names with extra text around a supported fragment are accepted;
        // the scan callback trims the name first.
        if (name_toy.contains("Cobi21904") ||
                name_toy.contains("Cobi21905") ||
                name_toy.contains("Cobi21906") ||
                name_toy.contains("Cobi21910") ||
                name_toy.contains("Cobi21920")
                )
            return true;

        return false;
    }

    //Szukamy po nazwie Bluetooth jaka to zabawka, szukaym bo CobiNumber
    private void setConfigToy(String name_toy) {
        // Every feature flag is reset first, so the flags of a previously selected toy do not
        // carry over; each matching branch then turns on only its own features.
        Config.toy_actived = false;
        Config.toy_background = R.drawable.bg_czolgi;
        Config.toy_lights = false;
        Config.toy_shovel = false;
        Config.toy_tower = false;
        Config.toy_control_car = false;

        if (name_toy.contains("Cobi21904")) {
            Config.toy_background = R.drawable.bg_czolgi;
            Config.toy_model = R.drawable.model_czolg_3;
            Config.toy_lights = true;
        } else if (name_toy.contains("Cobi21905")) {
            Config.toy_background = R.drawable.bg_czolgi;
            Config.toy_model = R.drawable.model_czolg_2;
            Config.toy_lights = true;
            Config.toy_tower = true;
        } else if (name_toy.contains("Cobi21906")) {
            Config.toy_background = R.drawable.bg_czolgi;
            Config.toy_model = R.drawable.model_czolg_1;
            Config.toy_lights = true;
        } else if (name_toy.contains("Cobi21910")) {
            Config.toy_background = R.drawable.bg_jeep;
            Config.toy_model = R.drawable.model_buldoger;
            Config.toy_lights = true;
            Config.toy_shovel = true;
        } else if (name_toy.contains("Cobi21920")) {
            Config.toy_background = R.drawable.bg_jeep;
            Config.toy_model = R.drawable.model_jeep;
            Config.toy_control_car = true;
        }
    }

    //Nazwa zabawki do list
    private String getNameToy(String name_bt) {
        // The display name shown in the chooser; "None" is returned only for names that
        // checkToySupported would reject.
        if (name_bt.contains("Cobi21904"))
            return "T-72";
        else if (name_bt.contains("Cobi21905"))
            return "Challenger I";
        else if (name_bt.contains("Cobi21906"))
            return "PT-76";
        else if (name_bt.contains("Cobi21910"))
            return "Bulldozer";
        else if (name_bt.contains("Cobi21920"))
            return "Jeep";
        else
            return "None";
    }


    //Ikona zabawkiod do list
    private int getIconToy(String name_bt) {
        // Default icon for a name that matches no fragment.
        int ikona = R.drawable.model_czolg_1;

        if (name_bt.contains("Cobi21904"))
            ikona = R.drawable.model_czolg_3;
        else if (name_bt.contains("Cobi21905"))
            ikona = R.drawable.model_czolg_2;
        else if (name_bt.contains("Cobi21906"))
            ikona = R.drawable.model_czolg_1;
        else if (name_bt.contains("Cobi21910"))
            ikona = R.drawable.model_buldoger;
        else if (name_bt.contains("Cobi21920"))
            ikona = R.drawable.model_jeep;

        return ikona;
    }

    //Skanujemy za urzadzeniami w poblizu
    private void scanLeDevice(final boolean enable) {
        // Starting hides the search button, which blocks a second start during the scan, and posts
        // the stop runnable before the scan begins.
        if (enable) {
            icon_bluetooth.setVisibility(View.INVISIBLE);
            txtList.setText(getString(R.string.bte_search));
            progressBar.setVisibility(ProgressBar.VISIBLE);

            // Stop scanning after the scan time.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // False here means the scan was already stopped by scanLeDevice(false), so
                    // nothing is evaluated.
                    if (mScanning) {
                        mScanning = false;
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);

                        Log.v("logmat", "KONIEC2");

                        // For example, 0 toys shows the nothing-found text, 1 toy connects at
                        // once, and 3 toys opens the chooser.
                        if (mListToys.size() == 0) {
                            txtList.setText(getString(R.string.toys_search_nothing));
                            icon_bluetooth.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(ProgressBar.INVISIBLE);
                        } else if (mListToys.size() == 1) {
                            Log.v("logmat", "Znaleziono tylko 1 zabawke, laczymy");
                            // With a single result, index 0 is the only entry.
                            Config.mDeviceAddress = mListToys.get(0).adress;
                            Config.mDeviceName = mListToys.get(0).btname;
                            connectToy();
                        } else {
                            Log.v("logmat", "Znaleziono wiecej niz jedna zabawke");
                            //Jezeli jest wiecej niz jedno urzadzenie w poblizu - pokaz okno do wyboru
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ListDevicesActivity.this);
                            View convertView = getLayoutInflater().inflate(R.layout.dialog_list_toys, null);
                            alertDialog.setView(convertView);
                            alertDialog.setTitle(getString(R.string.select_toy));

                            // Back or a touch outside the dialog cancels it, which restores the
                            // search button and hides the progress bar.
                            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    txtList.setText(getString(R.string.not_select_toy));
                                    icon_bluetooth.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(ProgressBar.INVISIBLE);
                                }
                            });
                            ListView lv = convertView.findViewById(R.id.list_toys);
                            lv.setAdapter(toysAdapter);
                            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    ad.dismiss();
                                    // The position indexes mListToys directly, because the adapter
                                    // shows the rows of that same list in the same order.
                                    Config.mDeviceAddress = mListToys.get(position).adress;
                                    Config.mDeviceName = mListToys.get(position).btname;
                                    Log.v("logmat", "Klik na : " + Config.mDeviceAddress);
                                    connectToy();
                                }
                            });
                            // show() returns the dialog, which is stored in ad so that the item
                            // click can dismiss it.
                            ad = alertDialog.show();
                        }
                    }
                }
            }, SCAN_TIME);
            // The flag is set before the scan starts, so the delayed runnable always finds it true
            // unless a stop happened in between.
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            // An immediate stop; the still-pending runnable then sees mScanning false and does
            // nothing.
            Log.v("logmat", "KONIEC");
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    //Zdarzenia obslugujace komunikacje z Bluetooth
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // The action strings must match those that BluetoothLeService broadcasts and that
        // Config.makeGattUpdateIntentFilter lists; any other action is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.v("logmat", "ACTION_GATT_CONNECTED");
                mConnected = true;

                // Starts the 3-second window in which services must be discovered, or a rebind is
                // attempted.
                startCheckTimer();

            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.v("logmat", "ACTION_GATT_DISCONNECTED");
                // Ignored once after a retry, so the retry's own disconnect does not reset the UI.
                if (!handler_run) {
                    listBTdevices.clear();
                    mListToys.clear();
                    mConnected = false;

                    Config.mBluetoothLeService = null;

                    icon_bluetooth.setVisibility(View.VISIBLE);
                    txtList.setText(getString(R.string.toys_disconnected));
                    progressBar.setVisibility(ProgressBar.INVISIBLE);
                }
                // Cleared after every disconnect, so only the one disconnect that follows a retry
                // is ignored.
                handler_run = false;
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.v("logmat", "ACTION_GATT_SERVICES_DISCOVERED");
                // A successful discovery cancels the pending check, so no retry happens.
                handler.removeCallbacksAndMessages(null);
                handler_run = false;

                Boolean ifdisplayGattServices = false;

                try {
                    // An exception, such as one from a service that is already null, leaves the
                    // result false and leads to the error toast.
                    ifdisplayGattServices = BluetoothLeService.displayGattServices(Config.mBluetoothLeService.getSupportedGattServices());
                } catch (Exception e) {
                    Log.v("logmat", "displayGattServices: " + e.toString());
                }

                if (!ifdisplayGattServices) {
                    msg(getString(R.string.btn_error_connection));
                } else {
                    Log.v("logmat", "Wszystko ok, przechodzimy dalej");

                    // The lists are emptied before ToyActivity opens; onResume resets the rest of
                    // the screen on return.
                    listBTdevices.clear();
                    mListToys.clear();

                    Intent i = new Intent(ListDevicesActivity.this, ToyActivity.class);
                    startActivity(i);
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.v("logmat", "ACTION_DATA_AVAILABLE");
            }
        }
    };

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        // The callback runs outside the main thread, so the lists are only changed inside
        // runOnUiThread, the same thread on which the adapter reads them.
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Devices without an advertised name cannot be matched, so they are skipped.
                    if (device.getName() != null) {

                        String name_toy = device.getName().trim();
                        Log.v("logmat", "LeScanCallback, name_toy: " + name_toy);
                        //Sprawdzamy czy jest wspierane urzadzenie
                        if (checkToySupported(name_toy)) {
                            //Jezeli nie ma jeszcze go w tablicy - dodajemy
                            if (!listBTdevices.contains(device)) {
                                Log.v("logmat", "Dodano do listy: " + device);
                                Toys toy = new Toys();
                                toy.btname = name_toy;
                                toy.name = getNameToy(name_toy);
                                toy.adress = device.getAddress();
                                listBTdevices.add(device);
                                mListToys.add(toy);
                            }
                        }
                    }
                }
            });
        }
    };


    /**
     * Reads mListToys directly, so the rows always reflect the current list contents.
     */
    private class ToysAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public ToysAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mListToys.size();
        }

        @Override
        public Toys getItem(int position) {
            return mListToys.get(position);

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates a new row only when no recycled view is passed in.
                convertView = mInflater.inflate(R.layout.list_toys, parent, false);
            }
            Toys toy = getItem(position);
            TextView nazwa = convertView.findViewById(R.id.nazwa);
            ImageView ikona = convertView.findViewById(R.id.ikona);

            nazwa.setText(toy.name);
            // The icon is worked out from the Bluetooth name each time a row is drawn.
            ikona.setImageResource(getIconToy(toy.btname));

            return convertView;
        }
    }

    /**
     * A simple holder for one scan result; adress holds the device address that is copied into
     * Config.mDeviceAddress.
     */
    private class Toys {
        public String adress;
        public String name;
        public String btname;
        public int ikona;
    }

}

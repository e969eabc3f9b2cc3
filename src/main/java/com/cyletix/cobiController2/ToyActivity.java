/*
 * Drives a Bluetooth LE toy from the phone's tilt, with on-screen buttons for lights and a tower
 * or shovel. The activity binds to BluetoothLeService and stores it in the shared static Config,
 * along with the TX characteristic, the toy's feature flags and the on/off flag toy_actived. Every
 * command is built with Converters.genCommand, placed on Config.characteristicTX_DATA and written
 * through the service. Accelerometer events are only received while toy_actived is true.
 * onSensorChanged rate-limits them, turns the tilt into two wheel values, updates the progress
 * bars and model rotation, and sends drive commands. onResume and onPause register and unregister
 * the GATT broadcast receiver and the sensor listener in pairs.
 */
package com.cyletix.cobiController2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

public class ToyActivity extends Activity implements SensorEventListener {

	/**
	 * Milliseconds used twice: the minimum gap between processed accelerometer readings, and the
	 * delay before the exit button closes the activity.
	 */
	private static final int TIMEOUT_UPDATE = 200;

	/**
	 * Wall-clock time of the last processed sensor reading; 0 lets the first reading through.
	 */
	private long lastUpdate = 0;

	/**
	 * Last accepted tilt per axis, after orientation adjustment and with y inverted. Each axis is
	 * replaced only when it moves more than margin_error, and it may be clamped to ±10 in place.
	 */
	private float last_x = 0.0f;
	private float last_y = 0.0f;
	/**
	 * Dead band for tilt changes. With last_x at 2.0, a new x of 2.3 is ignored, while 2.6 is
	 * accepted.
	 */
	private float margin_error = 0.5f;

	private ImageView icon_exit;
	private ImageView icon_off;
	private ImageView icon_help;

	private ImageView icon_light_2;
	private ImageView icon_light_1;
	private ImageView icon_light_stop;
	private ImageView icon_tower_left;
	private ImageView icon_stop;
	private ImageView icon_tower_right;
	private ImageView logo_electronic;
	private ImageView model;
	private ProgressBar progressbar_top;
	private ProgressBar progressbar_bottom;

	private SensorManager senSensorManager;
	private Sensor senAccelerometer;

	/**
	 * Wheel values from the latest tilt, clamped to -99..99. The sign picks the command prefix and
	 * the magnitude becomes its numeric part.
	 */
	private int wheelPT;
	private int wheelLP;

	private boolean mConnected = false;
	private GoogleApiClient client;

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		// Runs once the bind from onResume completes. It publishes the service in Config for every
		// other method here. If initialize fails, the activity closes before any connect attempt;
		// otherwise it connects to Config.mDeviceAddress.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			Config.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!Config.mBluetoothLeService.initialize()) {
				Log.e("logmat", "-> Okno Select-> Unable to initialize Bluetooth");
				finish();
				return;
			}
			// Automatically connects to the device upon successful start-up
			// initialization.
			Config.mBluetoothLeService.connect(Config.mDeviceAddress);
		}

		// Clearing the shared reference makes later writeCharacteristic calls throw
		// NullPointerException, which each write site catches and logs.
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Config.mBluetoothLeService = null;
		}
	};

	/**
	 * Called for ACTION_DATA_AVAILABLE broadcasts; the payload is only logged.
	 */
	public void receiveMessageFromBT(String msg) {
		Log.v("logmat", "-> Okno ToyActivity-> receiveMessageFromBT: " + msg);
	}

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device.
	// This can be a result of read or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		// Registered in onResume and unregistered in onPause, so broadcasts are handled only while
		// the activity is in the foreground.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				Log.v("logmat", "-> Okno ToyActivity-> ACTION_GATT_CONNECTED");
				mConnected = true;
			}
			else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				// On a lost GATT connection, the activity disconnects and drops the service, tells
				// the user, and closes itself.
				Log.v("logmat", "-> Okno ToyActivity-> ACTION_GATT_DISCONNECTED");

				// The service may already be null here, for example after onServiceDisconnected,
				// so any exception is caught and logged rather than stopping the cleanup below.
				try {
					Config.mBluetoothLeService.disconnect();
				}
				catch (Exception e) {
					Log.v("logmat", "config.mBluetoothLeService.disconnect(): " + e.toString());
				}
				mConnected = false;
				Config.mBluetoothLeService = null;

				msg(getString(R.string.toys_disconnecting));
				finish();
			}
			else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				// nothing to do here
			}
			else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				// The extra may be absent, in which case null is passed and logged as the string
				// "null".
				receiveMessageFromBT(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
			}
		}
	};

	/**
	 * Adapts the screen to the toy chosen in Config: background, model image, and which control
	 * rows are shown. It must run after onCreate has looked up the views it touches.
	 */
	public void setConfig() {
		RelativeLayout lay = findViewById(R.id.layout_acitivty_toy);
		// Ustawiamy kolor
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// setBackground exists only from API 16 (Jelly Bean); older devices use the deprecated
			// setBackgroundDrawable.
			lay.setBackgroundDrawable(getResources().getDrawable(Config.toy_background));
		}
		else {
			lay.setBackground(getResources().getDrawable(Config.toy_background));
		}

		// model
		model.setImageResource(Config.toy_model);

		// Hidden icons keep their layout space (INVISIBLE, not GONE), so the positions of the
		// other controls stay the same.
		if (!Config.toy_lights) {
			icon_light_2.setVisibility(View.INVISIBLE);
			icon_light_1.setVisibility(View.INVISIBLE);
			icon_light_stop.setVisibility(View.INVISIBLE);
		}
		// The three-button row serves either a tower or a shovel, so it is hidden only when the
		// toy has neither.
		if (!Config.toy_tower && !Config.toy_shovel) {
			icon_tower_left.setVisibility(View.INVISIBLE);
			icon_stop.setVisibility(View.INVISIBLE);
			icon_tower_right.setVisibility(View.INVISIBLE);
		}

		// A shovel reuses the tower buttons with shovel images. If both flags are set, the click
		// handlers use tower images because they test toy_tower first.
		if (Config.toy_shovel) {
			icon_tower_left.setImageResource(R.drawable.icon_shovel_up);
			icon_tower_right.setImageResource(R.drawable.icon_shovel_down);
		}

	}

	/**
	 * Looks up every view first, then attaches the click listeners and finally calls setConfig,
	 * which needs those view references. It also builds the app-indexing client used in onStart
	 * and onStop.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toy);
		// Keeps the display awake, since the toy is steered by tilting the phone rather than by
		// touch.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The accelerometer is only looked up here; the listener is registered when the toy is
		// switched on, or in onResume if it is already on.
		senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		logo_electronic = findViewById(R.id.logo_electronic);
		icon_exit = findViewById(R.id.icon_exit);
		icon_help = findViewById(R.id.icon_help);
		icon_off = findViewById(R.id.icon_off);

		icon_light_2 = findViewById(R.id.icon_light_2);
		icon_light_1 = findViewById(R.id.icon_light_1);
		icon_light_stop = findViewById(R.id.icon_light_stop);
		icon_tower_left = findViewById(R.id.icon_tower_left);
		icon_stop = findViewById(R.id.icon_stop);
		icon_tower_right = findViewById(R.id.icon_tower_right);

		progressbar_top = findViewById(R.id.progressbar_top);
		progressbar_bottom = findViewById(R.id.progressbar_bottom);

		model = findViewById(R.id.model);

		logo_electronic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://toymaker.example/"));
				startActivity(browserIntent);
			}
		});

		// Exit switches the toy off first if it is active, using the same reset and command as the
		// off branch of icon_off, then closes the activity.
		icon_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (Config.toy_actived) {
					Config.toy_actived = false;
					icon_off.setImageResource(R.drawable.icon_off);
					senSensorManager.unregisterListener(ToyActivity.this);

					progressbar_top.setProgress(0);
					progressbar_bottom.setProgress(0);
					model.setRotation(0);

					Config.characteristicTX_DATA.setValue(Converters.genCommand("O0") + Converters.genCommand("F"));
					try {
						Config.mBluetoothLeService.writeCharacteristic(Config.characteristicTX_DATA);
					}
					catch (NullPointerException e) {
						Log.v("logmat", "NullPointerException: " + e.toString());
					}
				}
				// finish is posted TIMEOUT_UPDATE (200 ms) later instead of being called directly.
				// It runs whether or not the toy was active.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, TIMEOUT_UPDATE);

			}
		});

		icon_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ToyActivity.this, HelpActivity.class);
				startActivity(intent);
			}
		});

		// Toggles the shared toy_actived flag. The sensor is listened to only while it is true,
		// and every other control button ignores taps while it is false.
		icon_off.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switching on sends the start command before registering the listener, so tilt
				// commands follow it.
				if (!Config.toy_actived) {
					Config.toy_actived = true;
					icon_off.setImageResource(R.drawable.icon_on);
					Config.characteristicTX_DATA.setValue(Converters.genCommand("I"));
					try {
						Config.mBluetoothLeService.writeCharacteristic(Config.characteristicTX_DATA);
					}
					catch (NullPointerException e) {
						Log.v("logmat", "NullPointerException: " + e.toString());
					}
					// SENSOR_DELAY_NORMAL delivers events faster than onSensorChanged acts on
					// them; it still drops any reading within 200 ms of the last one it processed.
					senSensorManager.registerListener(ToyActivity.this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
				}
				else {
					// Switching off resets the light and tower/shovel buttons to their stopped
					// images, stops tilt input, zeroes the bars and model rotation, and sends the
					// stop sequence.
					Config.toy_actived = false;
					icon_off.setImageResource(R.drawable.icon_off);

					if (Config.toy_lights) {
						icon_light_1.setImageResource(R.drawable.icon_light_1);
						icon_light_2.setImageResource(R.drawable.icon_light_2);
						icon_light_stop.setImageResource(R.drawable.icon_light_stop_click);
					}

					if (Config.toy_tower) {
						icon_tower_left.setImageResource(R.drawable.icon_tower_left);
						icon_stop.setImageResource(R.drawable.icon_stop_click);
						icon_tower_right.setImageResource(R.drawable.icon_tower_right);
					}
					else if (Config.toy_shovel) {
						icon_tower_left.setImageResource(R.drawable.icon_shovel_up);
						icon_stop.setImageResource(R.drawable.icon_stop_click);
						icon_tower_right.setImageResource(R.drawable.icon_shovel_down);
					}

					// Unregistering comes before the stop command, so a late tilt reading cannot
					// follow it with a drive command.
					senSensorManager.unregisterListener(ToyActivity.this);

					progressbar_top.setProgress(0);
					progressbar_bottom.setProgress(0);
					model.setRotation(0);

					Config.characteristicTX_DATA.setValue(Converters.genCommand("O0") + Converters.genCommand("F"));
					try {
						Config.mBluetoothLeService.writeCharacteristic(Config.characteristicTX_DATA);
					}
					catch (NullPointerException e) {
						Log.v("logmat", "NullPointerException: " + e.toString());
					}
				}
			}
		});

		// Each light button marks itself with its _click image and clears the other two, so at
		// most one light state looks selected. Taps are ignored while the toy is off.
		icon_light_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Config.toy_actived) {
					icon_light_1.setImageResource(R.drawable.icon_light_1);
					icon_light_2.setImageResource(R.drawable.icon_light_2_click);
					icon_light_stop.setImageResource(R.drawable.icon_light_stop);
					Config.characteristicTX_DATA.setValue(Converters.genCommand("P3100"));
					try {
						Config.mBluetoothLeService.writeCharacteristic(Config.characteristicTX_DATA);
					}
					catch (NullPointerException e) {
						Log.v("logmat", "NullPointerException: " + e.toString());
					}
				}
			}
		});

		icon_light_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Config.toy_actived) {
					icon_light_1.setImageResource(R.drawable.icon_light_1_click);
					icon_light_2.setImageResource(R.drawable.icon_light_2);
					icon_light_stop.setImageResource(R.drawable.icon_light_stop);
					Config.characteristicTX_DATA.setValue(Converters.genCommand("P320"));
					try {
						Config.mBluetoothLeService.writeCharacteristic(Config.characteristicTX_DATA);
					}
					catch (NullPointerException e) {
						Log.v("logmat", "NullPointerException: " + e.toString());
					}
				}
			}
		});

		icon_light_stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Config.toy_actived) {
					icon_light_1.setImageResource(R.drawable.icon_light_1);
					icon_light_2.setImageResource(R.drawable.icon_light_2);
					icon_light_stop.setImageResource(R.drawable.icon_light_stop_click);
					Config.characteristicTX_DATA.setValue(Converters.genCommand("O3"));
					try {
						Config.mBluetoothLeService.writeCharacteristic(Config.characteristicTX_DATA);
					}
					catch (NullPointerException e) {
						Log.v("logmat", "NullPointerException: " + e.toString());
					}
				}
			}
		});

		// The tower buttons send the same command whether the toy has a tower or a shovel; only
		// the images differ. Their selection highlighting works like the light buttons.
		icon_tower_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Config.toy_actived) {

					if (Config.toy_tower) {
						icon_tower_left.setImageResource(R.drawable.icon_tower_left_click);
						icon_stop.setImageResource(R.drawable.icon_stop);
						icon_tower_right.setImageResource(R.drawable.icon_tower_right);
					}
					else if (Config.toy_shovel) {
						icon_tower_left.setImageResource(R.drawable.icon_shovel_up_click);
						icon_stop.setImageResource(R.drawable.icon_stop);
						icon_tower_right.setImageResource(R.drawable.icon_shovel_down);
					}
					Config.characteristicTX_DATA.setValue(Converters.genCommand("N440"));
					try {
						Config.mBluetoothLeService.writeCharacteristic(Config.characteristicTX_DATA);
					}
					catch (NullPointerException e) {
						Log.v("logmat", "NullPointerException: " + e.toString());
					}
				}
			}
		});

		icon_stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Config.toy_actived) {

					if (Config.toy_tower) {
						icon_tower_left.setImageResource(R.drawable.icon_tower_left);
						icon_stop.setImageResource(R.drawable.icon_stop_click);
						icon_tower_right.setImageResource(R.drawable.icon_tower_right);
					}
					else if (Config.toy_shovel) {
						icon_tower_left.setImageResource(R.drawable.icon_shovel_up);
						icon_stop.setImageResource(R.drawable.icon_stop_click);
						icon_tower_right.setImageResource(R.drawable.icon_shovel_down);
					}
					Config.characteristicTX_DATA.setValue(Converters.genCommand("O4"));
					try {
						Config.mBluetoothLeService.writeCharacteristic(Config.characteristicTX_DATA);
					}
					catch (NullPointerException e) {
						Log.v("logmat", "NullPointerException: " + e.toString());
					}
				}
			}
		});

		icon_tower_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Config.toy_actived) {
					if (Config.toy_tower) {
						icon_tower_left.setImageResource(R.drawable.icon_tower_left);
						icon_stop.setImageResource(R.drawable.icon_stop);
						icon_tower_right.setImageResource(R.drawable.icon_tower_right_click);
					}
					else if (Config.toy_shovel) {
						icon_tower_left.setImageResource(R.drawable.icon_shovel_up);
						icon_stop.setImageResource(R.drawable.icon_stop);
						icon_tower_right.setImageResource(R.drawable.icon_shovel_down_click);
					}
					Config.characteristicTX_DATA.setValue(Converters.genCommand("P440"));
					try {
						Config.mBluetoothLeService.writeCharacteristic(Config.characteristicTX_DATA);
					}
					catch (NullPointerException e) {
						Log.v("logmat", "NullPointerException: " + e.toString());
					}
				}
			}
		});

		setConfig();
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

	}

	/**
	 * Remaps accelerometer x/y to the current screen rotation (Display.getRotation gives 0 to 3,
	 * used directly as the row index). Each row holds the x sign, the y sign, the source index for
	 * x and the source index for y. Rotation 0 gives (v0, -v1), 1 gives (-v1, -v0), 2 gives (-v0,
	 * v1) and 3 gives (v1, v0). z passes through unchanged. A rotation outside 0..3 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static float[] adjustAccelOrientation(int rotation, float[] values) {
		float[] adjustedValues = new float[3];
		final int axisSwap[][] = { { 1, -1, 0, 1 }, { -1, -1, 1, 0 }, { -1, 1, 0, 1 }, { 1, 1, 1, 0 }
		};

		final int[] as = axisSwap[rotation];
		adjustedValues[0] = as[0] * values[as[2]];
		adjustedValues[1] = as[1] * values[as[3]];
		adjustedValues[2] = values[2];

		return adjustedValues;
	}

	/**
	 * Throttles readings to one per 200 ms and ignores changes within the dead band. Near-level
	 * tilt sends a stop; otherwise the tilt is converted to two wheel values, reflected on the
	 * progress bars and model rotation, and sent as one combined command.
	 */
	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		// uwzględnia, że ekran zmienia orientację
		float[] values = adjustAccelOrientation(getWindowManager().getDefaultDisplay().getRotation(), sensorEvent.values);

		if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			long curTime = System.currentTimeMillis();
			// Readings within 200 ms of the last processed one are dropped without updating
			// lastUpdate.
			if ((curTime - lastUpdate) > TIMEOUT_UPDATE) {

				lastUpdate = curTime;
				float x = values[0];
				float y = values[1] * (-1);
				boolean change = false;

				// Each axis is tested on its own, so when only y moves, the stored last_x is
				// reused in the calculation below.
				if (Math.abs(last_x - x) > margin_error) {
					last_x = x;
					change = true;
				}
				if (Math.abs(last_y - y) > margin_error) {
					last_y = y;
					change = true;
				}

				if (change) {

					// The test uses last_x and last_y before the ±10 clamp. Both must be under 1
					// in magnitude, e.g. (0.8, -0.6), for the stop branch to run.
					if ((Math.abs(last_y) < 1) && (Math.abs(last_x) < 1)) { // wartości blisko zera- wyśrodkować suwaki
						progressbar_top.setProgress(0);
						progressbar_bottom.setProgress(0);
						model.setRotation(0);
						Log.v("logmat", "NAPIECIE na 0!");
						Config.characteristicTX_DATA.setValue(Converters.genCommand("O1") + Converters.genCommand("O2"));
						try {
							Config.mBluetoothLeService.writeCharacteristic(Config.characteristicTX_DATA);
						}
						catch (NullPointerException e) {
							Log.v("logmat", "NullPointerException: " + e.toString());
						}

					}
					else {
						Log.v("logmat", "X: " + String.format("%.02f", last_x));
						Log.v("logmat", "Y: " + String.format("%.02f", last_y));

						// Limits tilt to ±10, roughly 1 g in m/s². The clamped value is stored, so
						// a steady reading of 12 differs from the stored 10 by more than the
						// margin and counts as a change on every pass.
						if (last_x > 10) {
							last_x = 10;
						}
						else if (last_x < -10) {
							last_x = -10;
						}

						if (last_y > 10) {
							last_y = 10;
						}
						else if (last_y < -10) {
							last_y = -10;
						}

						// Tank mode: each axis becomes -20 times its tilt, truncated toward zero
						// to a multiple of 5, and the two are added and subtracted. For y = 3.0
						// and x = 2.0, round(300/5) = 60, 60/5 = 12, 12*-5 = -60; x gives -40. So
						// wheelPT = -100, clamped below to -99, and wheelLP = -60 - (-40) = -20.
						if (!Config.toy_control_car) {
							//konwersja kąta R/L na obroty PT/LT
							wheelPT = (Math.round((100 * last_y) / 5) / 5) * -5 + (Math.round((100 * last_x) / 5) / 5) * -5;
							wheelLP = (Math.round((100 * last_y) / 5) / 5) * -5 - (Math.round((100 * last_x) / 5) / 5) * -5;
						}
						else {
							// Car mode: the rounded tilt is scaled by 10, y negated for wheelPT
							// and x kept for wheelLP. For y = 3.4 and x = 2.6, wheelPT = -30 and
							// wheelLP = 30.
							wheelPT = Math.round(last_y) * 10 * -1;
							wheelLP = Math.round(last_x) * 10;

							Log.v("logmat", "MAT: " + wheelPT);

							// Moves wheelPT 20 further from zero, so -30 becomes -50. Zero takes
							// the else branch and becomes -20.
							if (wheelPT > 0) {
								wheelPT = wheelPT + 20;
							}
							else {
								wheelPT = wheelPT - 20;
							}

							Log.v("logmat", "MAT2: " + wheelPT);
						}

						// Keeps each magnitude within two digits, 0 to 99, before it is appended
						// to a command prefix.
						if (wheelPT >= 100) {
							wheelPT = 99;
						}
						else if (wheelPT <= -100) {
							wheelPT = -99;
						}

						if (wheelLP >= 100) {
							wheelLP = 99;
						}
						else if (wheelLP <= -100) {
							wheelLP = -99;
						}

						String command_send = "";

						// Each wheel's sign picks its prefix and its absolute value is appended.
						// wheelPT = -50 and wheelLP = 30 yield genCommand("P150") +
						// genCommand("P230"), and the bottom bar shows 50.
						if (wheelPT < 0) {
							progressbar_top.setProgress(0);
							progressbar_bottom.setProgress(Math.abs(wheelPT));
							command_send = Converters.genCommand(("P1" + String.valueOf((Math.abs(wheelPT)))));
						}
						else {
							progressbar_top.setProgress(Math.abs(wheelPT));
							progressbar_bottom.setProgress(0);
							command_send = Converters.genCommand(("N1" + String.valueOf((Math.abs(wheelPT)))));
						}

						if (wheelLP < 0) {
							command_send = command_send + Converters.genCommand(("N2" + String.valueOf((Math.abs(wheelLP)))));
						}
						else {
							command_send = command_send + Converters.genCommand(("P2" + String.valueOf((Math.abs(wheelLP)))));
						}

						// Model tilt comes from the difference of the wheel values in tank mode,
						// or from wheelLP alone in car mode. The sign follows the raw x of this
						// reading. Tank example: -99 and -20 give 79, and x = 2.0 > 0 turns it
						// into -79.
						Integer rotation = Math.abs(wheelPT - wheelLP);

						if (Config.toy_control_car) {
							rotation = Math.abs(wheelLP);
						}

						if (x > 0 && rotation > 0) {
							rotation = rotation * (-1);
						}

						// Keeps the model image within a quarter turn either way.
						if (rotation > 90) {
							rotation = 90;
						}
						else if (rotation < -90) {
							rotation = -90;
						}

						model.setRotation(rotation);
						Log.v("logmat", "wheelPT: " + Integer.toString(wheelPT));
						Log.v("logmat", "wheelLP: " + Integer.toString(wheelLP));

						if (!command_send.equals("")) {
							Config.characteristicTX_DATA.setValue(command_send);
							try {
								Config.mBluetoothLeService.writeCharacteristic(Config.characteristicTX_DATA);
							}
							catch (NullPointerException e) {
								Log.v("logmat", "NullPointerException: " + e.toString());
							}
						}
					}

				}
			}
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {

	}

	/**
	 * Stops tilt input and, if the toy is on, resets the control images and sends a stop command.
	 * toy_actived stays true, so onResume registers the sensor again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.v("logmat", "ToyActivity onPause");

		senSensorManager.unregisterListener(this);
		// Only an active toy gets the stop command; an inactive one was already stopped when it
		// was switched off.
		if (Config.toy_actived) {

			if (Config.toy_lights) {
				icon_light_1.setImageResource(R.drawable.icon_light_1);
				icon_light_2.setImageResource(R.drawable.icon_light_2);
				icon_light_stop.setImageResource(R.drawable.icon_light_stop_click);
			}

			if (Config.toy_tower) {
				icon_tower_left.setImageResource(R.drawable.icon_tower_left);
				icon_stop.setImageResource(R.drawable.icon_stop_click);
				icon_tower_right.setImageResource(R.drawable.icon_tower_right);
			}
			else if (Config.toy_shovel) {
				icon_tower_left.setImageResource(R.drawable.icon_shovel_up);
				icon_stop.setImageResource(R.drawable.icon_stop_click);
				icon_tower_right.setImageResource(R.drawable.icon_shovel_down);
			}

			Config.characteristicTX_DATA.setValue(Converters.genCommand("O0"));
			try {
				Config.mBluetoothLeService.writeCharacteristic(Config.characteristicTX_DATA);
			}
			catch (NullPointerException e) {
				Log.v("logmat", "NullPointerException: " + e.toString());
			}
		}

		// Pairs with registerReceiver in onResume; each pause must follow a resume, or this call
		// throws IllegalArgumentException.
		unregisterReceiver(mGattUpdateReceiver);
	}

	/**
	 * Binding here means onServiceConnected runs again on each resume. If the service is already
	 * known, a connect request is also sent right away, without waiting for the bind.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mGattUpdateReceiver, Config.makeGattUpdateIntentFilter());

		// Restores tilt control removed by onPause when the toy was left switched on.
		if (Config.toy_actived) {
			senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		}

		Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		if (Config.mBluetoothLeService != null) {
			final boolean result = Config.mBluetoothLeService.connect(Config.mDeviceAddress);
			Log.d("logmat", "-> Okno ToyActivity-> Connect request result=" + result);
		}
	}

	/**
	 * Releases the binding and drops the shared service. unbindService throws
	 * IllegalArgumentException when no binding exists, which is why it is wrapped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v("logmat", "onDestroy ToyActivity");
		try {
			unbindService(mServiceConnection);
		}
		catch (Exception e) {
			Log.v("logmat", "->ToyActivity unbindService: " + e.toString());
		}

		// The reference is cleared only if disconnect returns normally; if it throws, it stays set
		// in Config.
		if (Config.mBluetoothLeService != null) {
			try {
				Config.mBluetoothLeService.disconnect();
				Config.mBluetoothLeService = null;
			}
			catch (Exception e) {
				Log.v("logmat", "config.mBluetoothLeService.disconnect(): " + e.toString());
			}
		}

	}

	/**
	 * Shows a long toast through the application context, so it stays visible after finish closes
	 * the activity.
	 */
	private void msg(String s) {
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
	}

	/**
	 * Starts an app-indexing view action on the client built in onCreate; onStop ends the same
	 * action and disconnects the client.
	 */
	@Override
	public void onStart() {
		super.onStart();
		client.connect();
		Action viewAction = Action.newAction(Action.TYPE_VIEW,
				"Toy Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://com.cyletix.cobiController2/http/host/path"));
		AppIndex.AppIndexApi.start(client, viewAction);
	}

	@Override
	public void onStop() {
		super.onStop();
		Action viewAction = Action.newAction(Action.TYPE_VIEW,
				"Toy Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://com.cyletix.cobiController2/http/host/path"));
		AppIndex.AppIndexApi.end(client, viewAction);
		client.disconnect();
	}
}

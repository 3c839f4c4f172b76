/*
 * Lets the user choose and keep one link to a PC (classic Bluetooth, WiFi or BLE), remembers the
 * choice in activity-private preferences, and restores it when the activity is created. Buttons,
 * the switch, the menu and returning system screens all lead into useBluetooth, useWiFi or useBLE.
 * Each of these first calls disconnect(), then sets the static connectivityMode and redraws the
 * buttons through RefreshConnectionButtons. Static fields such as context, connectivityMode,
 * running and the views are shared with other classes and with background threads, and context is
 * replaced by each new instance in onCreate. While running is set, a polling thread restarts WiFi
 * when the mode asks for it, and a receiver registered between onStart and onStop drops WiFi mode
 * when the network disconnects.
 */
package prilalor.prilalor_connect;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.bohush.geometricprogressview.GeometricProgressView;

public class MainActivity extends AppCompatActivity {
	/**
	 * The latest instance, set in onCreate and reached through getContext() by threads and dialogs
	 * that may outlive an older instance; it is null until the first onCreate.
	 */
	static MainActivity context;

	Bluetooth bluetooth;
	WiFi wifi;
	BLE ble;

	final String TAG = "MainActivity";

	/**
	 * Request codes must stay distinct, because onActivityResult tells the returning screens apart
	 * by switching on them; REQUEST_PERMISSION_COARSE_LOCATION is matched in
	 * onRequestPermissionsResult instead.
	 */
	final int REQUEST_CONNECT_DEVICE = 1;
	final int REQUEST_ENABLE_BL = 2;
	final int REQUEST_ENABLE_BLE = 7;
	final int WIFI_REQUEST = 3;
    final int REQUEST_PERMISSION_COARSE_LOCATION = 5;
    static final int REQUEST_DISCOVERABLE = 6;

	/**
	 * Connectivity mode currently being attempted or used.
	 */
	static ConnectivityMode connectivityMode = ConnectivityMode.None;

	/**
	 * Set by disconnect() when it drops a WiFi object and cleared by useWiFi only once a network
	 * is present; while true, the polling thread will not start WiFi by itself.
	 */
	static boolean appQuittingWiFi = false;

	static String firstNameText = "";
	static String lastNameText = "";
	static String emailText = "";

	static int playerNumber = -5;

	/**
	 * Reset by useBluetooth(true) when a Bluetooth start with device search begins;
	 * reconnectBluetooth passes false so this time is kept.
	 */
	static long timeStartedSearching = System.currentTimeMillis();
	/**
	 * Updated only on ACTION_DOWN in onTouchEvent.
	 */
	static long timeOfLastScreenTouch = 0;
	static final int iterationsToWaitBeforeResendingAccountDetails = 200;

	static int iteratorToSendAccountDetails = 0;

	static ImageView tickView;
	static GeometricProgressView syncingView;
	TextView connectionStatus;
	static TextView chooseConnectionText;
	static ImageView chooseConnectArrow;
	static ImageView chooseConnectArrow2;
	AlertDialog connectionTypeDialog;
	boolean activityInForeground;

	static SharedPreferences sharedPreferences;
	static SharedPreferences.Editor sharedPreferencesEditor;

	static Button BluetoothButton;
	static Button WiFiButton;
	static Button NextPCButton;

    Typeface ubuntu_r;
    Typeface ubuntu_b;

	Intent discoverableIntent;

    /**
     * Static, so it survives activity recreation; a rotated instance sees it set and does not
     * start a second polling thread or GuiThread. Only onBackPressed clears it, which ends the
     * polling loop.
     */
    static boolean running;

    Toast toast = null;
    static boolean loggedIn = false;

	WifiReceiver wifiReceiver; //check if wifi has been disconnected

	/**
	 * Taps on the Bluetooth or WiFi button within 3000 ms of the last accepted tap are ignored;
	 * e.g. a tap accepted at t=10000 blocks the next until t exceeds 13000.
	 */
	final long timeToWaitBetweenPresses = 3000;

	@Override
	public void onStart() {
		super.onStart();

		// Registered on every onStart and unregistered in onStop, so the receiver only acts while
		// the activity is visible; the try in onStop swallows the failure if it is already
		// unregistered.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.wifi.STATE_CHANGE");
		wifiReceiver = new WifiReceiver();
		registerReceiver(wifiReceiver, intentFilter);
	}

	public static MainActivity getContext() {
		return context;
	}

	@Override
	public void onStop() {
		try {
			unregisterReceiver(wifiReceiver);
		} catch (Exception e) {
			//already unregistered
		}
		super.onStop();

        if(toast != null)
            toast.cancel();
	}

    //toggle this state when user touches the screen
    @Override public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every event so the activity consumes the touches that reach it; only
        // the time of a press is recorded.
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            timeOfLastScreenTouch = System.currentTimeMillis();
        }
        return true;
    }

	@Override
	protected void onResume() {
		super.onResume();
		activityInForeground = true;

        // The threads started by the first instance keep running after a rotation and work on
        // whatever context currently holds.
        if(!running) {
            running = true;
            new Thread(new WiFiConnectedCheckThread()).start();
            new GuiThread();
        }

        Log.d(TAG, "onResume called");
        // Redraw on return, since the mode may have changed in the background through the
        // receiver, the polling thread or a returning screen.
        RefreshConnectionButtons();
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityInForeground = false;

        if(toast != null)
            toast.cancel();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.info:
				Intent intent = new Intent(this, Information.class);
				startActivity(intent);
				return true;
			// BLE is only reachable from this menu item and from the REQUEST_ENABLE_BLE result.
			case R.id.ble:
				useBLE();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The screen is kept on while this activity is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Toolbar toolbar = findViewById(R.id.maintoolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Set before any listener or connect call, since the later useWiFi/useBluetooth calls and
		// the dialogs reach the activity through getContext().
		context = this;

        tickView = findViewById(R.id.tickView);
		syncingView = findViewById(R.id.synchingView);
        connectionStatus = findViewById(R.id.connectionStatus);
		chooseConnectionText = findViewById(R.id.chooseConnectionText);
		chooseConnectArrow = findViewById(R.id.chooseConnectionArrow);
		chooseConnectArrow2 = findViewById(R.id.chooseConnectionArrow2);
		BluetoothButton = findViewById(R.id.BluetoothButton);
		WiFiButton = findViewById(R.id.WiFiButton);
		NextPCButton = findViewById(R.id.nextPCButton);
		connectionTypeSwitch = findViewById(R.id.connectionTypeSwitch);

		// These preferences belong to this activity only.
		sharedPreferences = getPreferences(MODE_PRIVATE);
		// The single editor is kept and reused; each write below is followed by commit(), which
		// stores it synchronously.
		sharedPreferencesEditor = sharedPreferences.edit();

		// Each name field is empty when nothing has been stored yet.
		firstNameText = sharedPreferences.getString("firstName", "");
		lastNameText = sharedPreferences.getString("lastName", "");
		emailText = sharedPreferences.getString("email", "");

		ubuntu_r = Typeface.createFromAsset(getAssets(), "fonts/ubuntu-r.ttf");
		ubuntu_b = Typeface.createFromAsset(getAssets(), "fonts/ubuntu-b.ttf");
		connectionStatus.setTypeface(ubuntu_b);
		chooseConnectionText.setTypeface(ubuntu_r);
		NextPCButton.setTypeface(ubuntu_r);
		BluetoothButton.setTypeface(ubuntu_r);
		WiFiButton.setTypeface(ubuntu_r);

		// Checked means WiFi and unchecked means Bluetooth, matching RefreshConnectionButtons. The
		// listener only acts when the new state disagrees with the mode, so setChecked calls that
		// match the mode, from the redraw or from ToggleConnectionType, cause nothing.
		connectionTypeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.d("k", "switching " + isChecked);
				if (connectivityMode == ConnectivityMode.WiFi && isChecked == false) {
					ToggleConnectionType(true);
				} else if (connectivityMode == ConnectivityMode.Bluetooth && isChecked == true) {
					ToggleConnectionType(true);
				}

			}
		});

		// In Bluetooth mode the tap does nothing. From WiFi mode it flips the switch, whose
		// listener asks for confirmation; from None it connects at once. In any other mode an
		// accepted tap only records its time.
		BluetoothButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (connectivityMode == ConnectivityMode.Bluetooth)
					return;

				if (System.currentTimeMillis() > timeOfLastConnectButtonPress + timeToWaitBetweenPresses) {
					timeOfLastConnectButtonPress = System.currentTimeMillis();

					if (connectivityMode == ConnectivityMode.WiFi) {
						connectionTypeSwitch.toggle();
					} else if (connectivityMode == ConnectivityMode.None) {
						useBluetooth(true);
					}

				}
			}
		});

		// In Bluetooth mode with state ConnectedWithoutPlayerConfirmed, the press only redraws.
		// Otherwise the link is dropped, the remembered device is cleared and Bluetooth is started
		// again.
		BluetoothButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (connectivityMode == ConnectivityMode.Bluetooth) {
					//can't disconnect if already connected
					if(Bluetooth.bluetoothState == BluetoothState.ConnectedWithoutPlayerConfirmed) {
						RefreshConnectionButtons();
						return false; //for noise
					}
					else if(Bluetooth.bluetoothState != BluetoothState.ConnectedWithPlayerConfirmed)
						disconnect();
				}

				//if long pressed resets shared preferences and enters ''select device'

				disconnect();

				// The stored Bluetooth device name and address are blanked before
				// useBluetooth(true) builds a new Bluetooth object.
				sharedPreferencesEditor.putString("bluetoothMacName", "");
				sharedPreferencesEditor.putString("bluetoothMacAddress", "");
				sharedPreferencesEditor.commit();

				useBluetooth(true);
				return false; //for noise
			}
		});

		// Mirror of the Bluetooth tap: from Bluetooth mode it flips the switch for confirmation,
		// and from None it starts WiFi directly.
		WiFiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (connectivityMode == ConnectivityMode.WiFi)
					return;

				if (System.currentTimeMillis() > timeOfLastConnectButtonPress + timeToWaitBetweenPresses) {
					timeOfLastConnectButtonPress = System.currentTimeMillis();

					if (connectivityMode == ConnectivityMode.Bluetooth) {
						connectionTypeSwitch.toggle();
					} else if (connectivityMode == ConnectivityMode.None) {
						useWiFi();
					}

				}
			}
		});

		// Opens the system WiFi settings; on return, the WIFI_REQUEST case starts WiFi if a
		// network is then present.
		WiFiButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				noWiFiNetworkDialogue();
				return false;
			}
		});

		// The current PC address is added to WiFi.ignoredWifiAddresses. If it is the stored
		// wifiAddress, that preference is blanked so it is not restored later. WiFi is then
		// restarted; with no current address, only the restart happens.
		NextPCButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (WiFi.connectedAddress != null) {
					Log.d("k", "connected to: " + WiFi.connectedAddress);
					WiFi.ignoredWifiAddresses.add(WiFi.connectedAddress);
					Log.d("k", "connected: " + WiFi.connectedAddress.toString() + " pref:" + sharedPreferences.getString("wifiAddress", ""));

					if (sharedPreferences.getString("wifiAddress", "").equals(WiFi.connectedAddress.toString())) {
						Log.d("k", "removed preference: " + WiFi.connectedAddress.getAddress());
						sharedPreferencesEditor.putString("wifiAddress", "");
						sharedPreferencesEditor.commit();
					}
				}

				disconnect();
				useWiFi();
			}
		});

        // SensorService is started here and stopped in onBackPressed.
        Intent intent = new Intent(MainActivity.this, SensorService.class);
        startService(intent);

		// Any other stored value, including the empty default, leaves the static mode as it was:
		// None on a fresh start, or the previous value after recreation. useBLE stores
		// "Bluetooth", so a BLE choice comes back as classic Bluetooth.
		switch (sharedPreferences.getString("connectionType", "")) {
			case "WiFi":
				connectivityMode = ConnectivityMode.WiFi;
				break;
			case "Bluetooth":
				connectivityMode = ConnectivityMode.Bluetooth;
				break;
		}

		if (connectivityMode == ConnectivityMode.WiFi) {
			useWiFi();
		} else if (connectivityMode == ConnectivityMode.Bluetooth) {
			useBluetooth(true);
		} else if (connectivityMode == ConnectivityMode.None) {
			// With no saved choice, the user is asked to pick one.
			selectConnectionTypeDialogue();
		}
	}

	/**
	 * Reverts the user's flip of the switch, then either asks for confirmation or acts at once. In
	 * Bluetooth mode, state ConnectedWithoutPlayerConfirmed aborts with a redraw,
	 * ConnectedWithPlayerConfirmed keeps the link until the choice is made, and any other state
	 * drops the link before the dialog appears.
	 */
	void ToggleConnectionType(boolean awaitUserResponse) {
		if (connectivityMode == ConnectivityMode.Bluetooth) {
			//can't disconnect if already connected
			if(Bluetooth.bluetoothState == BluetoothState.ConnectedWithoutPlayerConfirmed) {
				RefreshConnectionButtons();
				return; //for noise
			}
			else if(Bluetooth.bluetoothState != BluetoothState.ConnectedWithPlayerConfirmed)
				disconnect();
		}

		SwitchCompat connSwitch = findViewById(R.id.connectionTypeSwitch);
		// Captured before the flip back; it is the state the user chose, so true leads to WiFi and
		// false to Bluetooth. E.g. in WiFi mode a flip to unchecked gives false, the switch
		// returns to checked, the message reads "Switch to Bluetooth?", and OK calls
		// useBluetooth(true).
		final boolean isChecked = connSwitch.isChecked();

		// The switch goes back to showing the current mode until the change is confirmed; the
		// listener ignores this, as it matches the mode.
		if (connSwitch.isChecked()) {
			connSwitch.setChecked(false);
		} else {
			connSwitch.setChecked(true);
		}

		if (awaitUserResponse) {
			String message;
			if (!connSwitch.isChecked()) {
				message = "Switch to WiFi?";
			} else {
				message = "Switch to Bluetooth?";
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getContext());
			builder.setMessage(message);

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (isChecked) {
						useWiFi();
					} else {
						useBluetooth(true);
					}
				}
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// -1 makes the next button tap pass the 3000 ms check at once.
					timeOfLastConnectButtonPress = -1;
				}
			});

			AlertDialog dialog = builder.create();
			// Not cancelable, so the dialog closes only through OK or Cancel.
			dialog.setCancelable(false);
			dialog.show();
		} else {
			if (isChecked) {
				useWiFi();
			} else {
				useBluetooth(true);
			}
		}

	}

	/**
	 * Tears down the link object of the current mode, then sets the mode to None and redraws. In
	 * WiFi mode the object is not stopped here: the two quit flags are raised and the reference is
	 * dropped. In SwitchingToBluetooth or None, only the reset and redraw happen.
	 */
	public void disconnect() {
		if (connectivityMode == ConnectivityMode.Bluetooth) {

			if (bluetooth != null) {
				if (bluetooth.mConnectedThread != null) {
					// Marked first, so that its writer does not take the closed stream for a lost link.
					bluetooth.mConnectedThread.quitting = true;
					bluetooth.mConnectedThread.closeStream();
				}
				bluetooth.stop();

				// Nulled so later null checks, here and in the polling thread, see no live link.
				bluetooth = null;
			}
		} else if (connectivityMode == ConnectivityMode.BLE) {
			if (ble != null) {
				ble.stop();
				ble = null;
			}
		} else if (connectivityMode == ConnectivityMode.WiFi) {
			Log.d(TAG, "killing wifi");
			if (wifi != null) {
				appQuittingWiFi = true;
				WiFi.PCQuitingWiFi = true;
				wifi = null;
			}
		}

		connectivityMode = ConnectivityMode.None;

		RefreshConnectionButtons();
	}

	public void reconnectBluetooth() {
		useBluetooth(false);
	}

	/**
	 * If Bluetooth is off or location is not granted, a request goes out with the BLE code, and
	 * its result calls useBLE again. Otherwise BLE starts 1000 ms later on the calling thread's
	 * looper; the mode stays None until then.
	 */
	public void useBLE() {
		disconnect();

		if (!HasBLFunctional()) {
            RequestMissingBLEPermissions(true);
			Log.d(TAG, "returning out of constructor coz no permissions");
			return;
		}

		Log.d("f", "bluetooth started");

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectivityMode = ConnectivityMode.BLE;
                sharedPreferencesEditor.putString("connectionType", "Bluetooth");
                sharedPreferencesEditor.commit();

                ble = new BLE();
                ble.StartAdvertising();
                RefreshConnectionButtons();
            }
        }, 1000);


	}

	/**
	 * The mode stays SwitchingToBluetooth while a permission or enable request is open; the
	 * results lead back to useBluetooth(true). The argument only decides whether
	 * timeStartedSearching is reset.
	 */
	public void useBluetooth(boolean searchForDeviceIfNoneAlreadyChosen) {
		disconnect();

		connectivityMode = ConnectivityMode.SwitchingToBluetooth;

		if (!HasBLFunctional()) {
            RequestMissingBLEPermissions(false);
			Log.d(TAG, "returning out of constructor coz no permissions");
			return;
		}

		Log.d("f", "bluetooth started");
		connectivityMode = ConnectivityMode.Bluetooth;
		sharedPreferencesEditor.putString("connectionType", "Bluetooth");
		sharedPreferencesEditor.commit();

		// The Bluetooth object receives this activity.
		bluetooth = new Bluetooth(this);

		RefreshConnectionButtons();

		Log.d("f", "created bletooth");

		if (searchForDeviceIfNoneAlreadyChosen) {
			//remember when searching for a device started
			timeStartedSearching = System.currentTimeMillis();
		}
	}

	/**
	 * The mode is set to WiFi even when no network is present, so once one appears, the polling
	 * thread can start WiFi if appQuittingWiFi is false; meanwhile the WiFi settings screen is
	 * opened.
	 */
	public void useWiFi() {
		disconnect();

		Log.d(TAG, "connected to wifi " + ConnectedToWiFi());

		connectivityMode = ConnectivityMode.WiFi;

		if (ConnectedToWiFi()) {
			sharedPreferencesEditor.putString("connectionType", "WiFi");
			sharedPreferencesEditor.commit();

			appQuittingWiFi = false;

			wifi = new WiFi();
			wifi.Start();
			RefreshConnectionButtons();
		} else {
			noWiFiNetworkDialogue();
		}

	}

	/**
	 * Posts to the UI thread so it can be called from background threads. Only WiFi, Bluetooth and
	 * None change the views; other modes such as BLE or SwitchingToBluetooth leave them as they
	 * were.
	 */
	void RefreshConnectionButtons() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Drawable greyBluetooth = getResources().getDrawable(R.drawable.ic_bluetooth_grey_red);
				Drawable redBluetooth = getResources().getDrawable(R.drawable.ic_bluetooth_red);
				Drawable greyWiFi = getResources().getDrawable(R.drawable.ic_wifi_grey_red);
				Drawable redWiFi = getResources().getDrawable(R.drawable.ic_wifi_red);

				switch (connectivityMode) {
					case WiFi:
						BluetoothButton.setCompoundDrawablesWithIntrinsicBounds(null, greyBluetooth, null, null);
						BluetoothButton.setAlpha(0.2f);
						BluetoothButton.setTextColor(getResources().getColor(R.color.red));
						WiFiButton.setCompoundDrawablesWithIntrinsicBounds(null, redWiFi, null, null);
						WiFiButton.setAlpha(1.0f);
						WiFiButton.setTextColor(getResources().getColor(R.color.red));

						connectionTypeSwitch.setVisibility(View.VISIBLE);
						connectionTypeSwitch.setChecked(true);
						connectionTypeSwitch.setEnabled(true);

						BluetoothButton.setTypeface(ubuntu_r);
						WiFiButton.setTypeface(ubuntu_b);
						break;
					case Bluetooth:
						BluetoothButton.setCompoundDrawablesWithIntrinsicBounds(null, redBluetooth, null, null);
						BluetoothButton.setAlpha(1.0f);
						BluetoothButton.setTextColor(getResources().getColor(R.color.red));
						WiFiButton.setCompoundDrawablesWithIntrinsicBounds(null, greyWiFi, null, null);
						WiFiButton.setAlpha(0.2f);
						WiFiButton.setTextColor(getResources().getColor(R.color.red));

						connectionTypeSwitch.setVisibility(View.VISIBLE);
						connectionTypeSwitch.setChecked(false);
						connectionTypeSwitch.setEnabled(true);

						BluetoothButton.setTypeface(ubuntu_b);
						WiFiButton.setTypeface(ubuntu_r);
						break;
					case None:
						BluetoothButton.setCompoundDrawablesWithIntrinsicBounds(null, greyBluetooth, null, null);
						BluetoothButton.setTextColor(getResources().getColor(R.color.red));
						BluetoothButton.setAlpha(0.5f);
						WiFiButton.setCompoundDrawablesWithIntrinsicBounds(null, greyWiFi, null, null);
						WiFiButton.setTextColor(getResources().getColor(R.color.red));
						WiFiButton.setAlpha(0.5f);

						connectionTypeSwitch.setVisibility(View.INVISIBLE);
						connectionTypeSwitch.setEnabled(false);

						BluetoothButton.setTypeface(ubuntu_r);
						WiFiButton.setTypeface(ubuntu_r);
						break;
				}
			}
		});


	}

    /**
     * Starts at 0 so the first tap is always accepted.
     */
    long timeOfLastConnectButtonPress = 0;
    SwitchCompat connectionTypeSwitch;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			// Connects the current bluetooth object to the chosen device's address; a cancelled
			// choice drops back to None.
			case REQUEST_CONNECT_DEVICE:
				//When DeviceListActivity returns with a device to connect
				if (resultCode == Activity.RESULT_OK) {
					//Get device info
					String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
					//Get BT device
					BluetoothDevice device = Bluetooth.mAdapter.getRemoteDevice(address);
					//connect
					bluetooth.connect(device);
				} else if (resultCode == Activity.RESULT_CANCELED) {
					disconnect();
				}

				break;

			case REQUEST_ENABLE_BL:
				// When the request to enable Bluetooth returns
				if (resultCode == Activity.RESULT_OK) {
					// Bluetooth successfully enabled
					Log.d(TAG, "BT Enabled");
					useBluetooth(true);
				} else {
					//User did not enable Bluetooth or an error occurred
					Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
					disconnect();
				}


				break;
			// The result code is not used; the real network state decides, since the user may have
			// joined a network or not.
			case WIFI_REQUEST:
				if (ConnectedToWiFi()) {
					useWiFi();
				} else {
					Toast.makeText(this, "Choose connection", Toast.LENGTH_LONG).show();
					disconnect();
					RefreshConnectionButtons();
				}
				break;
			case REQUEST_ENABLE_BLE:
				if (resultCode == Activity.RESULT_OK)
					useBLE();
				break;
			// Only clears the stored intent.
			case REQUEST_DISCOVERABLE:
				discoverableIntent = null;
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

        Intent intent = new Intent(MainActivity.this, SensorService.class);
        stopService(intent);

        running = false;

		disconnect();

        if(toast != null)
		    toast.cancel();

		finish();
	}

	/**
	 * A network that is still connecting counts as connected.
	 */
	public boolean ConnectedToWiFi() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (mWifi.isConnectedOrConnecting()) {
			return true;
		} else {
			return false;
		}
	}

	public void noWiFiNetworkDialogue() {
		Log.d(TAG, "no wifi network dialoge");

		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		startActivityForResult(intent, WIFI_REQUEST);

	}

	/**
	 * Drops any link and shows a dialog that is not cancelable; choosing Skip leaves the mode at
	 * None. Its views are looked up after show(), as the dialog's content is installed when it is
	 * first shown.
	 */
	public void selectConnectionTypeDialogue() {
		disconnect();
		LayoutInflater inflater = LayoutInflater.from(this);
		View myView = inflater.inflate(R.layout.activity_select_connection_type, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(myView);
		connectionTypeDialog = builder.create();
		connectionTypeDialog.setCancelable(false);
		connectionTypeDialog.show();

		TextView titleText = connectionTypeDialog.findViewById(R.id.connectwithtitle);
		titleText.setTypeface(ubuntu_b);

		TextView infoBlurb = connectionTypeDialog.findViewById(R.id.infoblurb);
		infoBlurb.setTypeface(ubuntu_r);

		Button moreInfoButton = connectionTypeDialog.findViewById(R.id.moreinfobutton);
		moreInfoButton.setTypeface(ubuntu_b);

		Button skipButton = connectionTypeDialog.findViewById(R.id.skipbutton);
		skipButton.setTypeface(ubuntu_r);

		connectionTypeDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back finishes the activity and runs the full back handling; the listener returns
				// true, so every key is consumed by the dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					finish();
					getContext().onBackPressed();
				}
				return true;
			}
		});

		moreInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connectionTypeDialog.dismiss();
				Intent intent = new Intent(MainActivity.this, Information.class);
				startActivity(intent);
			}
		});

		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connectionTypeDialog.dismiss();
			}
		});

	}

    /**
     * Both Bluetooth being enabled and the coarse location grant are needed.
     */
    boolean HasBLFunctional() {
        return BluetoothHardwareEnabled() && HasNewLocationEnabled();
    }

    /**
     * Only one request goes out per call, Bluetooth first; a missing location grant is asked for
     * on a later attempt.
     */
    void RequestMissingBLEPermissions(boolean enableBLERequest) {
        //request missing permissions
        if(!BluetoothHardwareEnabled()) {
            RequestBLEnabled(enableBLERequest);
        }
        else if(!HasNewLocationEnabled()) {
            RequestNewLocationEnabled();
        }
    }

    boolean BluetoothHardwareEnabled() {
        // A null adapter counts as disabled, which sends the caller to RequestBLEnabled, where the
        // adapter is set.
        return Bluetooth.mAdapter != null && Bluetooth.mAdapter.isEnabled();
    }

    /**
     * enableBLERequest picks the request code. On success, the REQUEST_ENABLE_BLE result retries
     * useBLE() and REQUEST_ENABLE_BL retries useBluetooth(true).
     */
    void RequestBLEnabled(boolean enableBLERequest) {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Sets the shared adapter that onActivityResult and BluetoothHardwareEnabled use.
        Bluetooth.mAdapter = bluetoothManager.getAdapter();

        Intent enableBLIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        if(enableBLERequest)
            startActivityForResult(enableBLIntent, REQUEST_ENABLE_BLE);
        else
            startActivityForResult(enableBLIntent, REQUEST_ENABLE_BL);
    }

    /**
     * Only the coarse location permission is checked.
     */
    boolean HasNewLocationEnabled() {
        // Only this permission is checked here.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    void RequestNewLocationEnabled() {
        Log.d(TAG, "Requesting New Location Enabled");
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_PERMISSION_COARSE_LOCATION);

            Log.d(TAG, "Opening fine location request");
        }
        else {
            Log.d(TAG, "already got coarse location permission");
        }
    }

    /**
     * A granted location permission retries useBluetooth(true) even when the request came from the
     * BLE path; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_COARSE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, try reconnect bluetooth
                    useBluetooth(true);
                }
            }

        }
    }


    /**
     * Reacts to WiFi state changes: a network info that is not connected drops WiFi mode, while
     * connected events are ignored here.
     */
    public class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            if (networkInfo != null) {

                if (!networkInfo.isConnected()) {
                    if(connectivityMode == ConnectivityMode.WiFi)
                        disconnect();
                    Log.d(TAG, "disconnected");
                }

            }
        }
    };


    /**
     * Polls while running is true; see the comment inside the loop.
     */
    public class WiFiConnectedCheckThread implements Runnable {

        @Override
        public void run() {
            while (running) {

                // Polls once per second. It only acts when WiFi mode is wanted, no WiFi object
                // exists, and the app has not chosen to quit WiFi. It works on the newest instance,
                // as a rotation recreates the activity while this thread goes on.
                if (connectivityMode == ConnectivityMode.WiFi && context.wifi == null && !appQuittingWiFi) {
                    Log.d(TAG, "not already connected to pc");
                    //not already connected to pc

                    if (context.ConnectedToWiFi()) {
                        Log.d(TAG, "connected to wifi");

                        context.useWiFi();
                    }
                }

                try {
                    // An interrupt is only printed; the loop continues while running stays true.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

            Log.d(TAG, "finished thread");
        }
    }
}

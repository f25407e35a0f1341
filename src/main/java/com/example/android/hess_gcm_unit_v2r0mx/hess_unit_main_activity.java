/*
 * Reads gas readings (O2, CO, H2S, LEL) from Bluetooth LE advertisements, shows them, and sounds
 * and flashes alarms when they cross limits read from a private settings file. Three loops on
 * mLoopHandler run from onCreate until onDestroy: a scan loop, an alarm loop and a trend loop. The
 * scan loop starts a timed scan, and each result goes through mScanCallback to constructPacket,
 * which checks it. An accepted packet either resets the display, shows fixed values, or sets up a
 * trend that the trend loop then steps once per tick. Every path shares the same fields: the trend
 * and basic values, alarmState, mAlarmTimer and mGCMTrendMode. The alarm loop reads alarmState to
 * beep and to swap the background image.
 */
package com.example.android.hess_gcm_unit_v2r0mx;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * All measurement, trend and alarm state lives in plain fields of this activity. The scan
 * callback, the three loops, the button handler and the lifecycle methods each read and write
 * these fields directly. Because of that, a reset has to clear the same group of fields wherever
 * it happens: onResume, onPause, a type 0 packet and the main button.
 */
public class hess_unit_main_activity extends ActionBarActivity {

    private static final String TAG = "hess_unit_main_activity";

    private Toolbar toolbar;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * onResume sets transmitClickable back to true once more than transmitClickDelay ms have
     * passed since clickWait. clickWait is taken when the activity object is built.
     */
    boolean transmitClickable = true;
    int transmitClickDelay = 1000;
    long clickWait = System.currentTimeMillis();

    /**
     * Posts the delayed stop for each scan that scanLeAdvertisements starts. This is a separate
     * handler from mLoopHandler.
     */
    private Handler mBLEScanStopHandler = new Handler();
    // Runs the scan, alarm and trend loops until the screen is destroyed.
    private Handler mLoopHandler = new Handler();
    private BluetoothLeScanner mBluetoothLeScanner;
    private boolean mScanning = false;

    /**
     * Service UUID in the string form that UUID.fromString accepts. scanLeAdvertisements uses it
     * to build a ScanFilter.
     */
    private final static String ble_uuid = "00001802-0000-1000-8000-00805f9b34fb";

    /**
     * Each scan runs for mScanPeriod ms out of every mScanTimer ms cycle. With 4750 and 5000, a
     * scan stops 250 ms before the next one starts.
     */
    private int mScanPeriod = 4750;
    private int mScanTimer = 5000;
    /**
     * A packet is acted on only when its byte 3, read as unsigned, equals this value.
     */
    private byte deviceType = 22;
    /**
     * Parsed as hexadecimal from the settings text, so "1234" gives 4660. It is compared with
     * packet bytes 4 and 5.
     */
    private int deviceAddress = 0;
    /**
     * Copy of the last accepted packet. constructPacket reports an exact match with it as status
     * 2, so an advertisement caught again on later scans is applied only once.
     */
    private byte[] lastValidPacket = new byte[23];

    /**
     * Trend loop period in ms. Packet durations count ticks of this loop, so at 1000 ms a duration
     * of 30 spreads the change over about 30 seconds.
     */
    private int mTrendTimer = 1000;
    /**
     * Delay before the next alarm loop tick. The first tick waits 1000 ms. After that the alarm
     * checks switch it between mAlarmNormal (500 ms) and mAlarmFast (250 ms).
     */
    private int mAlarmTimer = 1000;
    private int mAlarmNormal = 500;
    private int mAlarmFast = 250;

    /**
     * Display fields for the four gases. O2 is shown with one decimal place from a value stored in
     * tenths, and the others as whole numbers.
     */
    private TextView mCurrentGCMO2Value;
    private TextView mCurrentGCMCOValue;
    private TextView mCurrentGCMH2SValue;
    private TextView mCurrentGCMLELValue;

    /**
     * Trend parameters from the last type 2 packet. Start and end are in display units (O2 in
     * tenths, limited to 0..300; CO to 0..2000; H2S to 0..200; LEL to 0..100). Duration counts
     * trend ticks and is at least 1.
     */
    private int trendGCMO2Start = 0;
    private int trendGCMO2End = 0;
    private int trendGCMO2Duration = 0;
    private int trendGCMCOStart = 0;
    private int trendGCMCOEnd = 0;
    private int trendGCMCODuration = 0;
    private int trendGCMH2SStart = 0;
    private int trendGCMH2SEnd = 0;
    private int trendGCMH2SDuration = 0;
    private int trendGCMLELStart = 0;
    private int trendGCMLELEnd = 0;
    private int trendGCMLELDuration = 0;

    /**
     * Current trend values. The trend loop steps them toward the end values and shows them while
     * mGCMTrendMode is true.
     */
    private int trendGCMO2 = 0;
    private int trendGCMCO = 0;
    private int trendGCMH2S = 0;
    private int trendGCMLEL = 0;

    /**
     * Increment is how much a value moves per step. IncrementInterval is how many ticks pass
     * between steps, and TrendCounter counts ticks since the last step. An interval of 0 makes the
     * loop step on every tick.
     */
    private int GCMO2Increment = 0;
    private int GCMO2IncrementInterval = 1;
    private int GCMO2TrendCounter = 0;
    private int GCMCOIncrement = 0;
    private int GCMCOIncrementInterval = 1;
    private int GCMCOTrendCounter = 0;
    private int GCMH2SIncrement = 0;
    private int GCMH2SIncrementInterval = 1;
    private int GCMH2STrendCounter = 0;
    private int GCMLELIncrement = 0;
    private int GCMLELIncrementInterval = 1;
    private int GCMLELTrendCounter = 0;

    /**
     * Last fixed readings, taken from a type 1 packet or set to the baseline of 208 (20.8 O2) and
     * zeros. onMainButtonClick re-checks alarms against these values.
     */
    private int basicGCMO2;
    private int basicGCMCO;
    private int basicGCMH2S;
    private int basicGCMLEL;

    private boolean alarmsOn = true;
    private int alarmState = 0; // 0:normal, 1:lower alarms, 2:upper alarms
    /**
     * Records which background is showing: "normal", "leftalarm" or "rightalarm". The alarm loop
     * uses it to alternate between the two red images.
     */
    private String mBackgroundImage = "normal";

    /**
     * Alarm limits, with O2 in tenths. O2 trips state 1 at or below the low limit and also at or
     * above the high limit. CO, H2S and LEL trip state 1 at their low limit and state 2 at their
     * high limit.
     */
    private int o2LowAlarm;
    private int o2HighAlarm;
    private int coLowAlarm;
    private int coHighAlarm;
    private int h2sLowAlarm;
    private int h2sHighAlarm;
    private int lelLowAlarm;
    private int lelHighAlarm;

    /**
     * Set to true only after a type 2 packet has filled in every trend parameter. The trend loop
     * does nothing while it is false.
     */
    private boolean mGCMTrendMode = false;

    /**
     * Made together with the activity object and released in onDestroy. The alarm loop plays its
     * tones through it.
     */
    private ToneGenerator mGCMBeeper = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_unit_main_display);

        // Set up the Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        // The title starts white. An accepted packet turns it cyan for 1.5 s, and onResume sets it
        // back to white.
        toolbarTitle.setTextColor(Color.WHITE);

        // Widget Initialization
        mCurrentGCMO2Value = (TextView) findViewById(R.id.gcmo2current);
        mCurrentGCMCOValue = (TextView) findViewById(R.id.gcmcocurrent);
        mCurrentGCMH2SValue = (TextView) findViewById(R.id.gcmh2scurrent);
        mCurrentGCMLELValue = (TextView) findViewById(R.id.gcmlelcurrent);

        mCurrentGCMO2Value.setText("---");
        mCurrentGCMCOValue.setText("---");
        mCurrentGCMH2SValue.setText("---");
        mCurrentGCMLELValue.setText("---");

        // Initializes a Bluetooth adapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on devices without Bluetooth. The check below covers both that
        // case and a disabled adapter.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // asks the user to enable Bluetooth.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // Asks the user to turn on Bluetooth and closes this screen. The return stops
            // onCreate, so the loops are never posted and the views below are never set up.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
            return;
        }

        // Turning the adapter off here does not stop the app. On its next cycle the scan loop
        // finds the adapter disabled and calls enable(), so this button power-cycles Bluetooth.
        ImageButton bleResetButton = (ImageButton) findViewById(R.id.toolbar_ble_reset_button);
        bleResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.disable();
                }
            }
        });

        // Get BluetoothLeScanner object
        mBluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();

        // On RCT6873W42M the location provider must be turned on
        boolean requireLocation = false;
        // The network location provider is required only on the one tablet model named here. On
        // every other model this block is skipped.
        String tabletModel = Build.MODEL.trim();
        if (tabletModel.equals("RCT6873W42M")) {
            requireLocation = true;
        }
        if (requireLocation){
            final LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // With the provider off, the app opens the location settings screen and ends the
            // process. The check runs again on the next launch.
            if (!locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                System.exit(0);
                return;
            }
        }

        // Initializing settings
        String filename = "hessgcmsettings.txt";
        // Stays " " when the file is missing or unreadable. Every tag lookup then returns null and
        // the defaults below apply.
        String settingsdata = " ";

        // The file holds a single string written with writeUTF, and readUTF reads back that one
        // string.
        try (DataInputStream dis = new DataInputStream(openFileInput(filename))) {
            settingsdata = dis.readUTF();
        } catch (FileNotFoundException e) {
            try {
                // When the file does not exist yet, the defaults are written for later launches.
                // This run still uses the fallbacks below because settingsdata is not reloaded.
                createnewsettingsfile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (IOException e) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        // Each missing tag falls back to the same default that createnewsettingsfile writes, so a
        // fresh install and a missing tag behave the same.
        String deviceaddr = getXMLTagContents(settingsdata, "<deviceaddr>", "</deviceaddr>");
        if (deviceaddr == null) {
            deviceaddr = "0000";
        }
        String alarmson = getXMLTagContents(settingsdata, "<alarmson>", "</alarmson>");
        if (alarmson == null) {
            alarmson = getResources().getString(R.string.English_YesNoArray_Yes);
        }
        String o2lowalarm = getXMLTagContents(settingsdata, "<o2lowalarm>", "</o2lowalarm>");
        if (o2lowalarm == null) {
            o2lowalarm = "19.5";
        }
        String o2highalarm = getXMLTagContents(settingsdata, "<o2highalarm>", "</o2highalarm>");
        if (o2highalarm == null) {
            o2highalarm = "23.0";
        }
        String colowalarm = getXMLTagContents(settingsdata, "<colowalarm>", "</colowalarm>");
        if (colowalarm == null) {
            colowalarm = "35";
        }
        String cohighalarm = getXMLTagContents(settingsdata, "<cohighalarm>", "</cohighalarm>");
        if (cohighalarm == null) {
            cohighalarm = "100";
        }
        String h2slowalarm = getXMLTagContents(settingsdata, "<h2slowalarm>", "</h2slowalarm>");
        if (h2slowalarm == null) {
            h2slowalarm = "10";
        }
        String h2shighalarm = getXMLTagContents(settingsdata, "<h2shighalarm>", "</h2shighalarm>");
        if (h2shighalarm == null) {
            h2shighalarm = "20";
        }
        String lellowalarm = getXMLTagContents(settingsdata, "<lellowalarm>", "</lellowalarm>");
        if (lellowalarm == null) {
            lellowalarm = "10";
        }
        String lelhighalarm = getXMLTagContents(settingsdata, "<lelhighalarm>", "</lelhighalarm>");
        if (lelhighalarm == null) {
            lelhighalarm = "20";
        }
        deviceAddress = Integer.parseInt(deviceaddr, 16);
        // Alarms are on only when the stored text equals the English "Yes" resource exactly. Any
        // other value turns them off.
        if (alarmson.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
            alarmsOn = true;
        } else {
            alarmsOn = false;
        }
        try {
            // O2 limits are kept in tenths by removing the decimal point, so "19.5" becomes 195.
            // This expects exactly one digit after the point. The result is limited to 0..300, and
            // text that will not parse falls back to 195.
            o2LowAlarm = Integer.parseInt(o2lowalarm.replace(".", ""));
            if (Integer.parseInt(o2lowalarm.replace(".", "")) > 300) {
                o2LowAlarm = 300;
            }
            if (Integer.parseInt(o2lowalarm.replace(".", "")) < 0) {
                o2LowAlarm = 0;
            }
        } catch (NumberFormatException nfe) {
            o2LowAlarm = 195;
        }
        try {
            o2HighAlarm = Integer.parseInt(o2highalarm.replace(".", ""));
            if (Integer.parseInt(o2highalarm.replace(".", "")) > 300) {
                o2HighAlarm = 300;
            }
            // Raises the high limit to the low limit when it is smaller, so high is never below
            // low. For example, low "20.0" and high "19.0" give 200 for both.
            if (Integer.parseInt(o2highalarm.replace(".", "")) < o2LowAlarm) {
                o2HighAlarm = o2LowAlarm;
            }
        } catch (NumberFormatException nfe) {
            o2HighAlarm = 230;
        }
        try {
            // CO limits are whole numbers limited to 0..2000. The high limit is then raised to at
            // least the low limit, and text that will not parse falls back to 35 and 100.
            coLowAlarm = Integer.parseInt(colowalarm);
            if (Integer.parseInt(colowalarm) > 2000) {
                coLowAlarm = 2000;
            }
            if (Integer.parseInt(colowalarm) < 0) {
                coLowAlarm = 0;
            }
        } catch (NumberFormatException nfe) {
            coLowAlarm = 35;
        }
        try {
            coHighAlarm = Integer.parseInt(cohighalarm);
            if (Integer.parseInt(cohighalarm) > 2000) {
                coHighAlarm = 2000;
            }
            if (Integer.parseInt(cohighalarm) < coLowAlarm) {
                coHighAlarm = coLowAlarm;
            }
        } catch (NumberFormatException nfe) {
            coHighAlarm = 100;
        }
        try {
            // H2S limits follow the same pattern with a range of 0..200 and fallbacks of 10 and
            // 20.
            h2sLowAlarm = Integer.parseInt(h2slowalarm);
            if (Integer.parseInt(h2slowalarm) > 200) {
                h2sLowAlarm = 200;
            }
            if (Integer.parseInt(h2slowalarm) < 0) {
                h2sLowAlarm = 0;
            }
        } catch (NumberFormatException nfe) {
            h2sLowAlarm = 10;
        }
        try {
            h2sHighAlarm = Integer.parseInt(h2shighalarm);
            if (Integer.parseInt(h2shighalarm) > 200) {
                h2sHighAlarm = 200;
            }
            if (Integer.parseInt(h2shighalarm) < h2sLowAlarm) {
                h2sHighAlarm = h2sLowAlarm;
            }
        } catch (NumberFormatException nfe) {
            h2sHighAlarm = 20;
        }
        try {
            // LEL limits follow the same pattern with a range of 0..100 and fallbacks of 10 and
            // 20.
            lelLowAlarm = Integer.parseInt(lellowalarm);
            if (Integer.parseInt(lellowalarm) > 100) {
                lelLowAlarm = 100;
            }
            if (Integer.parseInt(lellowalarm) < 0) {
                lelLowAlarm = 0;
            }
        } catch (NumberFormatException nfe) {
            lelLowAlarm = 10;
        }
        try {
            lelHighAlarm = Integer.parseInt(lelhighalarm);
            if (Integer.parseInt(lelhighalarm) > 100) {
                lelHighAlarm = 100;
            }
            if (Integer.parseInt(lelhighalarm) < lelLowAlarm) {
                lelHighAlarm = lelLowAlarm;
            }
        } catch (NumberFormatException nfe) {
            lelHighAlarm = 20;
        }

        // Start looping BLE scan every mScanTimer milliseconds (5000 default)
        mLoopHandler.postDelayed(new Runnable() {
            // Runs first after mScanTimer ms and then every mScanTimer ms. In a cycle where the
            // adapter is off it only asks for it to be enabled and skips scanning, then tries
            // again on the next cycle.
            public void run() {
                if (mBluetoothAdapter.isEnabled()) {
                    scanLeAdvertisements(true);
                    mLoopHandler.postDelayed(this, mScanTimer);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.System_EnablingBT), Toast.LENGTH_SHORT).show();
                    mBluetoothAdapter.enable();
                    mLoopHandler.postDelayed(this, mScanTimer);
                }
            }
        }, mScanTimer);

        // Start looping alarm cycles
        mLoopHandler.postDelayed(new Runnable() {
            public void run() {
                // Plays nothing while alarms are off, but the loop still reposts itself. Turning
                // alarms on in settings therefore takes effect without restarting anything.
                if (alarmsOn) {
                    if (alarmState == 1) {
                        // Each state has its own tone, 200 ms long: a prompt tone for state 1 and
                        // a soft error tone for state 2.
                        mGCMBeeper.startTone(ToneGenerator.TONE_PROP_PROMPT, 200);
                    }
                    if (alarmState == 2) {
                        mGCMBeeper.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 200);
                    }
                    if (alarmState > 0) {
                        // On the first alarm tick "normal" becomes "rightalarm", and the next test
                        // flips it at once. So the left-red image appears first, and then the
                        // images alternate on every tick.
                        if (mBackgroundImage.equals("normal")) {
                            mBackgroundImage = "rightalarm";
                        }
                        if (mBackgroundImage.equals("rightalarm")) {
                            mBackgroundImage = "leftalarm";
                            ImageView backgroundView = (ImageView) findViewById(R.id.myImageView);
                            backgroundView.setImageResource(R.drawable.gcmbackground_leftred);
                        } else {
                            mBackgroundImage = "rightalarm";
                            ImageView backgroundView = (ImageView) findViewById(R.id.myImageView);
                            backgroundView.setImageResource(R.drawable.gcmbackground_rightred);
                        }
                    }
                }
                // Reads mAlarmTimer each time it reposts, so a change of rate takes effect from
                // the next tick: 500 ms normally and 250 ms in state 2.
                mLoopHandler.postDelayed(this, mAlarmTimer);
            }
        }, mAlarmTimer);

        // Start looping trend cycles
        mLoopHandler.postDelayed(new Runnable() {
            public void run() {
                // Each gas has its own counter. A gas moves one step only when its counter reaches
                // its interval. For example, an interval of 4 moves CO once every fourth tick.
                if (mGCMTrendMode) {
                    GCMO2TrendCounter = GCMO2TrendCounter + 1;
                    if (GCMO2TrendCounter >= GCMO2IncrementInterval) {
                        GCMO2TrendCounter = 0;
                        // When falling, the value moves only while it lies between end and start.
                        // A value outside that range is left as it is. For example, 208 to 160
                        // with an increment of 4 gives 204, 200, … 164, 160, after which further
                        // steps clamp back to 160.
                        if (trendGCMO2Start > trendGCMO2End) {
                            if (trendGCMO2 >= trendGCMO2End && trendGCMO2 <= trendGCMO2Start) {
                                trendGCMO2 = trendGCMO2 - GCMO2Increment;
                                if (trendGCMO2 < trendGCMO2End) {
                                    trendGCMO2 = trendGCMO2End;
                                }
                                // A stepped value at or below 0, or at or above 300, is replaced
                                // by the end value. A trend heading to 0 therefore lands on 0
                                // exactly.
                                if (trendGCMO2 <= 0 || trendGCMO2 >= 300) {
                                    trendGCMO2 = trendGCMO2End;
                                }
                            }
                        } else {
                            // When rising (or when start equals end), the same rule applies with
                            // the bounds swapped. The value moves up by the increment and is
                            // clamped at the end.
                            if (trendGCMO2 >= trendGCMO2Start && trendGCMO2 <= trendGCMO2End) {
                                trendGCMO2 = trendGCMO2 + GCMO2Increment;
                                if (trendGCMO2 > trendGCMO2End) {
                                    trendGCMO2 = trendGCMO2End;
                                }
                                if (trendGCMO2 <= 0 || trendGCMO2 >= 300) {
                                    trendGCMO2 = trendGCMO2End;
                                }
                            }
                        }
                        // O2 is stored in tenths, so 195 is shown as "19.5".
                        mCurrentGCMO2Value.setText(String.format(Locale.US, "%.1f", (trendGCMO2 / 10.0)));
                    }
                    GCMCOTrendCounter = GCMCOTrendCounter + 1;
                    if (GCMCOTrendCounter >= GCMCOIncrementInterval) {
                        GCMCOTrendCounter = 0;
                        // CO follows the same stepping rules as O2, with a ceiling of 2000.
                        if (trendGCMCOStart > trendGCMCOEnd) {
                            if (trendGCMCO >= trendGCMCOEnd && trendGCMCO <= trendGCMCOStart) {
                                trendGCMCO = trendGCMCO - GCMCOIncrement;
                                if (trendGCMCO < trendGCMCOEnd) {
                                    trendGCMCO = trendGCMCOEnd;
                                }
                                if (trendGCMCO <= 0 || trendGCMCO >= 2000) {
                                    trendGCMCO = trendGCMCOEnd;
                                }
                            }
                        } else {
                            if (trendGCMCO >= trendGCMCOStart && trendGCMCO <= trendGCMCOEnd) {
                                trendGCMCO = trendGCMCO + GCMCOIncrement;
                                if (trendGCMCO > trendGCMCOEnd) {
                                    trendGCMCO = trendGCMCOEnd;
                                }
                                if (trendGCMCO <= 0 || trendGCMCO >= 2000) {
                                    trendGCMCO = trendGCMCOEnd;
                                }
                            }
                        }
                        mCurrentGCMCOValue.setText(String.valueOf(trendGCMCO));
                    }
                    GCMH2STrendCounter = GCMH2STrendCounter + 1;
                    if (GCMH2STrendCounter >= GCMH2SIncrementInterval) {
                        GCMH2STrendCounter = 0;
                        // H2S follows the same stepping rules, with a ceiling of 200.
                        if (trendGCMH2SStart > trendGCMH2SEnd) {
                            if (trendGCMH2S >= trendGCMH2SEnd && trendGCMH2S <= trendGCMH2SStart) {
                                trendGCMH2S = trendGCMH2S - GCMH2SIncrement;
                                if (trendGCMH2S < trendGCMH2SEnd) {
                                    trendGCMH2S = trendGCMH2SEnd;
                                }
                                if (trendGCMH2S <= 0 || trendGCMH2S >= 200) {
                                    trendGCMH2S = trendGCMH2SEnd;
                                }
                            }
                        } else {
                            if (trendGCMH2S >= trendGCMH2SStart && trendGCMH2S <= trendGCMH2SEnd) {
                                trendGCMH2S = trendGCMH2S + GCMH2SIncrement;
                                if (trendGCMH2S > trendGCMH2SEnd) {
                                    trendGCMH2S = trendGCMH2SEnd;
                                }
                                if (trendGCMH2S <= 0 || trendGCMH2S >= 200) {
                                    trendGCMH2S = trendGCMH2SEnd;
                                }
                            }
                        }
                        mCurrentGCMH2SValue.setText(String.valueOf(trendGCMH2S));
                    }
                    GCMLELTrendCounter = GCMLELTrendCounter + 1;
                    if (GCMLELTrendCounter >= GCMLELIncrementInterval) {
                        GCMLELTrendCounter = 0;
                        // LEL follows the same stepping rules, with a ceiling of 100.
                        if (trendGCMLELStart > trendGCMLELEnd) {
                            if (trendGCMLEL >= trendGCMLELEnd && trendGCMLEL <= trendGCMLELStart) {
                                trendGCMLEL = trendGCMLEL - GCMLELIncrement;
                                if (trendGCMLEL < trendGCMLELEnd) {
                                    trendGCMLEL = trendGCMLELEnd;
                                }
                                if (trendGCMLEL <= 0 || trendGCMLEL >= 100) {
                                    trendGCMLEL = trendGCMLELEnd;
                                }
                            }
                        } else {
                            if (trendGCMLEL >= trendGCMLELStart && trendGCMLEL <= trendGCMLELEnd) {
                                trendGCMLEL = trendGCMLEL + GCMLELIncrement;
                                if (trendGCMLEL > trendGCMLELEnd) {
                                    trendGCMLEL = trendGCMLELEnd;
                                }
                                if (trendGCMLEL <= 0 || trendGCMLEL >= 100) {
                                    trendGCMLEL = trendGCMLELEnd;
                                }
                            }
                        }
                        mCurrentGCMLELValue.setText(String.valueOf(trendGCMLEL));
                    }
                    // These checks never set alarmState back to 0. Any true level-1 test sets 1,
                    // and then any true level-2 test sets 2. So CO falling from 120 to 50 with
                    // limits 35/100 moves the state from 2 to 1, while readings back within every
                    // limit leave it unchanged.
                    if (alarmsOn) {
                        if (trendGCMO2 <= o2LowAlarm) {
                            alarmState = 1;
                        }
                        if (trendGCMO2 >= o2HighAlarm) {
                            alarmState = 1;
                        }
                        if (trendGCMCO >= coLowAlarm) {
                            alarmState = 1;
                        }
                        if (trendGCMH2S >= h2sLowAlarm) {
                            alarmState = 1;
                        }
                        if (trendGCMLEL >= lelLowAlarm) {
                            alarmState = 1;
                        }
                        if (trendGCMCO >= coHighAlarm) {
                            alarmState = 2;
                        }
                        if (trendGCMH2S >= h2sHighAlarm) {
                            alarmState = 2;
                        }
                        if (trendGCMLEL >= lelHighAlarm) {
                            alarmState = 2;
                        }
                        // The alarm loop picks up the faster tick rate for state 2 when it next
                        // reposts.
                        if (alarmState < 2) {
                            mAlarmTimer = mAlarmNormal;
                        }
                        if (alarmState >= 2) {
                            mAlarmTimer = mAlarmFast;
                        }
                    }
                }
                // Reposts on every tick, even outside trend mode, so a later type 2 packet needs
                // nothing more than setting mGCMTrendMode.
                mLoopHandler.postDelayed(this, mTrendTimer);
            }
        }, mTrendTimer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.hess_unit_main_toolbar_menu, menu);
        // Returning true makes the menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opening either page pauses this screen. Coming back runs onResume, which reloads the
        // settings that the settings page may have changed.
        if (id == R.id.action_about) {
            hessaboutpage();
        } else if (id == R.id.action_settings) {
            hesssettingspage();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    public void hessaboutpage () {
        Intent intent = new Intent(this, hess_unit_about_activity.class);
        startActivity(intent);
    }

    public void hesssettingspage () {
        Intent intent = new Intent(this, hess_unit_settings_activity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Compares the time elapsed since clickWait with transmitClickDelay.
        if (clickWait + transmitClickDelay < System.currentTimeMillis()){
            transmitClickable = true;
        }
        // Puts the title colour back in case the packet flash left it cyan. Errors here are
        // ignored.
        try {
            TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
            toolbarTitle.setTextColor(Color.WHITE);
        } catch(Exception e) {}

        // Repeats the Bluetooth check from onCreate. If Bluetooth is off, the screen closes before
        // the settings are reloaded.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
            return;
        }

        // Reads the settings again so that changes from the settings page apply. Unlike onCreate,
        // a missing file only shows a message and is not recreated. The parsing and limits below
        // are the same as in onCreate.
        String filename = "hessgcmsettings.txt";
        String settingsdata = " ";

        try (DataInputStream dis = new DataInputStream(openFileInput(filename))) {
            settingsdata = dis.readUTF();
        } catch (FileNotFoundException e) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        String deviceaddr = getXMLTagContents(settingsdata, "<deviceaddr>", "</deviceaddr>");
        if (deviceaddr == null) {
            deviceaddr = "0000";
        }
        String alarmson = getXMLTagContents(settingsdata, "<alarmson>", "</alarmson>");
        if (alarmson == null) {
            alarmson = getResources().getString(R.string.English_YesNoArray_Yes);
        }
        String o2lowalarm = getXMLTagContents(settingsdata, "<o2lowalarm>", "</o2lowalarm>");
        if (o2lowalarm == null) {
            o2lowalarm = "19.5";
        }
        String o2highalarm = getXMLTagContents(settingsdata, "<o2highalarm>", "</o2highalarm>");
        if (o2highalarm == null) {
            o2highalarm = "23.0";
        }
        String colowalarm = getXMLTagContents(settingsdata, "<colowalarm>", "</colowalarm>");
        if (colowalarm == null) {
            colowalarm = "35";
        }
        String cohighalarm = getXMLTagContents(settingsdata, "<cohighalarm>", "</cohighalarm>");
        if (cohighalarm == null) {
            cohighalarm = "100";
        }
        String h2slowalarm = getXMLTagContents(settingsdata, "<h2slowalarm>", "</h2slowalarm>");
        if (h2slowalarm == null) {
            h2slowalarm = "10";
        }
        String h2shighalarm = getXMLTagContents(settingsdata, "<h2shighalarm>", "</h2shighalarm>");
        if (h2shighalarm == null) {
            h2shighalarm = "20";
        }
        String lellowalarm = getXMLTagContents(settingsdata, "<lellowalarm>", "</lellowalarm>");
        if (lellowalarm == null) {
            lellowalarm = "10";
        }
        String lelhighalarm = getXMLTagContents(settingsdata, "<lelhighalarm>", "</lelhighalarm>");
        if (lelhighalarm == null) {
            lelhighalarm = "20";
        }
        deviceAddress = Integer.parseInt(deviceaddr, 16);
        if (alarmson.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
            alarmsOn = true;
        } else {
            alarmsOn = false;
        }
        try {
            o2LowAlarm = Integer.parseInt(o2lowalarm.replace(".", ""));
            if (Integer.parseInt(o2lowalarm.replace(".", "")) > 300) {
                o2LowAlarm = 300;
            }
            if (Integer.parseInt(o2lowalarm.replace(".", "")) < 0) {
                o2LowAlarm = 0;
            }
        } catch (NumberFormatException nfe) {
            o2LowAlarm = 195;
        }
        try {
            o2HighAlarm = Integer.parseInt(o2highalarm.replace(".", ""));
            if (Integer.parseInt(o2highalarm.replace(".", "")) > 300) {
                o2HighAlarm = 300;
            }
            if (Integer.parseInt(o2highalarm.replace(".", "")) < o2LowAlarm) {
                o2HighAlarm = o2LowAlarm;
            }
        } catch (NumberFormatException nfe) {
            o2HighAlarm = 230;
        }
        try {
            coLowAlarm = Integer.parseInt(colowalarm);
            if (Integer.parseInt(colowalarm) > 2000) {
                coLowAlarm = 2000;
            }
            if (Integer.parseInt(colowalarm) < 0) {
                coLowAlarm = 0;
            }
        } catch (NumberFormatException nfe) {
            coLowAlarm = 35;
        }
        try {
            coHighAlarm = Integer.parseInt(cohighalarm);
            if (Integer.parseInt(cohighalarm) > 2000) {
                coHighAlarm = 2000;
            }
            if (Integer.parseInt(cohighalarm) < coLowAlarm) {
                coHighAlarm = coLowAlarm;
            }
        } catch (NumberFormatException nfe) {
            coHighAlarm = 100;
        }
        try {
            h2sLowAlarm = Integer.parseInt(h2slowalarm);
            if (Integer.parseInt(h2slowalarm) > 200) {
                h2sLowAlarm = 200;
            }
            if (Integer.parseInt(h2slowalarm) < 0) {
                h2sLowAlarm = 0;
            }
        } catch (NumberFormatException nfe) {
            h2sLowAlarm = 10;
        }
        try {
            h2sHighAlarm = Integer.parseInt(h2shighalarm);
            if (Integer.parseInt(h2shighalarm) > 200) {
                h2sHighAlarm = 200;
            }
            if (Integer.parseInt(h2shighalarm) < h2sLowAlarm) {
                h2sHighAlarm = h2sLowAlarm;
            }
        } catch (NumberFormatException nfe) {
            h2sHighAlarm = 20;
        }
        try {
            lelLowAlarm = Integer.parseInt(lellowalarm);
            if (Integer.parseInt(lellowalarm) > 100) {
                lelLowAlarm = 100;
            }
            if (Integer.parseInt(lellowalarm) < 0) {
                lelLowAlarm = 0;
            }
        } catch (NumberFormatException nfe) {
            lelLowAlarm = 10;
        }
        try {
            lelHighAlarm = Integer.parseInt(lelhighalarm);
            if (Integer.parseInt(lelhighalarm) > 100) {
                lelHighAlarm = 100;
            }
            if (Integer.parseInt(lelhighalarm) < lelLowAlarm) {
                lelHighAlarm = lelLowAlarm;
            }
        } catch (NumberFormatException nfe) {
            lelHighAlarm = 20;
        }

        // Every resume starts from the baseline: trend mode off, alarm cleared, normal background,
        // and a display of 20.8 / 0 / 0 / 0.
        mGCMTrendMode = false;
        alarmState = 0;
        mBackgroundImage = "normal";
        mAlarmTimer = mAlarmNormal;
        ImageView backgroundView = (ImageView) findViewById(R.id.myImageView);
        backgroundView.setImageResource(R.drawable.gcmbackground);
        basicGCMO2 = 208;
        basicGCMCO = 0;
        basicGCMH2S = 0;
        basicGCMLEL = 0;
        mCurrentGCMO2Value.setText(String.format(Locale.US, "%.1f", (basicGCMO2 / 10.0)));
        mCurrentGCMCOValue.setText(String.valueOf(basicGCMCO));
        mCurrentGCMH2SValue.setText(String.valueOf(basicGCMH2S));
        mCurrentGCMLELValue.setText(String.valueOf(basicGCMLEL));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clears the same state as onResume. The loops keep running on mLoopHandler until
        // onDestroy, but with trend mode off and alarmState at 0 they neither step values nor
        // beep.
        mGCMTrendMode = false;
        alarmState = 0;
        mBackgroundImage = "normal";

        ImageView backgroundView = (ImageView) findViewById(R.id.myImageView);
        backgroundView.setImageResource(R.drawable.gcmbackground);
        mAlarmTimer = mAlarmNormal;
        basicGCMO2 = 208;
        basicGCMCO = 0;
        basicGCMH2S = 0;
        basicGCMLEL = 0;
        mCurrentGCMO2Value.setText(String.format(Locale.US, "%.1f", (basicGCMO2 / 10.0)));
        mCurrentGCMCOValue.setText(String.valueOf(basicGCMCO));
        mCurrentGCMH2SValue.setText(String.valueOf(basicGCMH2S));
        mCurrentGCMLELValue.setText(String.valueOf(basicGCMLEL));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending scan, alarm and trend runnable, so none of them touch
        // views or the beeper after this point.
        mLoopHandler.removeCallbacksAndMessages(null);
        // Released after the loops are removed, so the alarm loop cannot call startTone on a
        // released generator.
        mGCMBeeper.release();
    }

    public void onMainButtonClick(View v) {
        // In trend mode the button only clears the alarm. The trend loop sets it again on its next
        // tick if a value is still past a limit.
        if (mGCMTrendMode) {
            alarmState = 0;
            mBackgroundImage = "normal";
            mAlarmTimer = mAlarmNormal;
            ImageView backgroundView = (ImageView) findViewById(R.id.myImageView);
            backgroundView.setImageResource(R.drawable.gcmbackground);
        } else {
            mGCMTrendMode = false;
            alarmState = 0;
            mBackgroundImage = "normal";
            mAlarmTimer = mAlarmNormal;
            ImageView backgroundView = (ImageView) findViewById(R.id.myImageView);
            backgroundView.setImageResource(R.drawable.gcmbackground);
            // Outside trend mode the alarm is re-checked at once against the last fixed readings.
            // For example, with CO still at 120 and a high limit of 100, state 2 and the fast rate
            // come straight back.
            if (alarmsOn) {
                if (basicGCMO2 <= o2LowAlarm) {
                    alarmState = 1;
                }
                if (basicGCMO2 >= o2HighAlarm) {
                    alarmState = 1;
                }
                if (basicGCMCO >= coLowAlarm) {
                    alarmState = 1;
                }
                if (basicGCMH2S >= h2sLowAlarm) {
                    alarmState = 1;
                }
                if (basicGCMLEL >= lelLowAlarm) {
                    alarmState = 1;
                }
                if (basicGCMCO >= coHighAlarm) {
                    alarmState = 2;
                }
                if (basicGCMH2S >= h2sHighAlarm) {
                    alarmState = 2;
                }
                if (basicGCMLEL >= lelHighAlarm) {
                    alarmState = 2;
                }
                if (alarmState < 2) {
                    mAlarmTimer = mAlarmNormal;
                }
                if (alarmState >= 2) {
                    mAlarmTimer = mAlarmFast;
                }
            }
        }
    }

    /**
     * Writes the default settings as one writeUTF string in private mode, replacing any existing
     * file. The tags match those that onCreate and onResume look for.
     */
    public void createnewsettingsfile() throws IOException {

        final String filename = "hessgcmsettings.txt";
        String tofile = "<deviceaddr>0000</deviceaddr>";
        tofile = tofile + "<alarmson>Yes</alarmson>";
        tofile = tofile + "<o2lowalarm>19.5</o2lowalarm>";
        tofile = tofile + "<o2highalarm>23.0</o2highalarm>";
        tofile = tofile + "<colowalarm>35</colowalarm>";
        tofile = tofile + "<cohighalarm>100</cohighalarm>";
        tofile = tofile + "<h2slowalarm>10</h2slowalarm>";
        tofile = tofile + "<h2shighalarm>20</h2shighalarm>";
        tofile = tofile + "<lellowalarm>10</lellowalarm>";
        tofile = tofile + "<lelhighalarm>20</lelhighalarm>";

        DataOutputStream dos = new DataOutputStream(openFileOutput(filename, Context.MODE_PRIVATE));
        dos.writeUTF(tofile);
        dos.close();
    }

    /**
     * Returns the text between the first start tag and the first end tag, or null if either tag is
     * missing. The end tag must follow the start tag. For example, data "<a>5</a>" with tags "<a>"
     * and "</a>" gives "5".
     */
    public String getXMLTagContents(String data, String startTag, String endTag) {
        String tagContents = null;
        int tagStart = data.indexOf(startTag);
        int tagEnd = data.indexOf(endTag);
        if (tagStart >= 0 && tagEnd >= 0) {
            tagContents = data.substring(tagStart + startTag.length(), tagEnd);
        }
        return tagContents;
    }

    /**
     * With enable set, the stop is posted for mScanPeriod ms ahead and then a scan is started, so
     * every scan started here ends on its own. Both starting and stopping are skipped while the
     * adapter is disabled.
     */
    private void scanLeAdvertisements(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mBLEScanStopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    if (mBluetoothAdapter.isEnabled()) {
                        mBluetoothLeScanner.stopScan(mScanCallback);
                    }
                }
            }, mScanPeriod);

            mScanning = true;

            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            // Get Parcel UUID from string
            ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(ble_uuid))).build();
            // Low latency mode scans continuously for the short window, which fits a 4750 ms scan
            // repeated every 5000 ms.
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
            }

        } else {
            mScanning = false;
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothLeScanner.stopScan(mScanCallback);
            }
        }
    }

    // Device scan callback
    private ScanCallback mScanCallback = new ScanCallback() {
        // Decides what happens to each advertisement: whether it is accepted and which kind of
        // update it makes.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            if (result != null && result.getScanRecord() != null) {
                // The packet bytes come from the text form of the scan record, and constructPacket
                // pulls them out of that text.
                String advertData = result.getScanRecord().toString();
                byte[] thePacket = new byte[23];

                // Packet status (0: new valid packet, 1: bad checksum, 2: repeat of last valid packet, 3: no data)
                int packetStatus = constructPacket(advertData, thePacket, lastValidPacket);
                // Java bytes are signed. Adding 256 to a negative value gives its unsigned
                // reading, so -22 becomes 234. Every byte read from the packet below uses the same
                // conversion.
                int transmitDeviceType = thePacket[3];
                if (transmitDeviceType<0) {transmitDeviceType = transmitDeviceType + 256;}
                // Only new packets with a good checksum and the expected device type go further.
                // Repeats, bad checksums and empty data are dropped here.
                if (packetStatus == 0 && transmitDeviceType == deviceType) {

                    int transmitDeviceMSB = thePacket[4];
                    if (transmitDeviceMSB<0) {transmitDeviceMSB = transmitDeviceMSB + 256;}
                    int transmitDeviceLSB = thePacket[5];
                    if (transmitDeviceLSB<0) {transmitDeviceLSB = transmitDeviceLSB + 256;}
                    // The address is big-endian. Bytes 0x12 and 0x34 give 4660, which matches a
                    // deviceaddr setting of "1234".
                    int transmitDeviceAddress = transmitDeviceMSB * 256 + transmitDeviceLSB;

                    // If address is the configured one or 0xFFFF
                    if (transmitDeviceAddress == deviceAddress || transmitDeviceAddress == 0xFFFF) {
                        // Turns the title cyan and schedules it back to white after 1500 ms, as a
                        // visible sign that a packet was accepted.
                        try {
                            TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
                            toolbarTitle.setTextColor(Color.CYAN);
                        } catch (Exception ignored) { }
                        Handler PacketIndicator = new Handler();
                        PacketIndicator.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
                                    toolbarTitle.setTextColor(Color.WHITE);
                                } catch (Exception ignored) { }
                            }
                        }, 1500);

                        // The packet is stored only after its type and address pass. Packets meant
                        // for another unit therefore never change repeat detection for this one.
                        for (int i = 0; i < 23; i++) {
                            lastValidPacket[i] = thePacket[i];
                        }

                        // Get transmission type
                        int transType = thePacket[6];
                        // Byte 6 selects the update. Type 0 resets to the baseline, type 1 shows
                        // fixed readings, and type 2 starts a trend. Other values change nothing
                        // beyond the stored packet and the title flash.
                        if (transType<0) {transType = transType + 256;}
                        // Clears alarms and trend mode and shows the baseline of 20.8 O2 and 0 for
                        // the others.
                        if (transType == 0) {
                            mGCMTrendMode = false;
                            alarmState = 0;
                            mBackgroundImage = "normal";
                            ImageView backgroundView = (ImageView) findViewById(R.id.myImageView);
                            backgroundView.setImageResource(R.drawable.gcmbackground);
                            mAlarmTimer = mAlarmNormal;
                            basicGCMO2 = 208;
                            basicGCMCO = 0;
                            basicGCMH2S = 0;
                            basicGCMLEL = 0;
                            mCurrentGCMO2Value.setText(String.format(Locale.US, "%.1f", (basicGCMO2 / 10.0)));
                            mCurrentGCMCOValue.setText(String.valueOf(basicGCMCO));
                            mCurrentGCMH2SValue.setText(String.valueOf(basicGCMH2S));
                            mCurrentGCMLELValue.setText(String.valueOf(basicGCMLEL));
                        }
                        // Type 1 ends any trend and shows fixed readings. O2 is in bytes 7–8
                        // (tenths), CO in bytes 9–10, H2S in byte 11 and LEL in byte 12.
                        if (transType == 1) {
                            mGCMTrendMode = false;
                            int gcmO2MSB = thePacket[7];
                            if (gcmO2MSB < 0) {
                                gcmO2MSB = gcmO2MSB + 256;
                            }
                            int gcmO2LSB = thePacket[8];
                            if (gcmO2LSB < 0) {
                                gcmO2LSB = gcmO2LSB + 256;
                            }
                            int gcmCOMSB = thePacket[9];
                            if (gcmCOMSB < 0) {
                                gcmCOMSB = gcmCOMSB + 256;
                            }
                            int gcmCOLSB = thePacket[10];
                            if (gcmCOLSB < 0) {
                                gcmCOLSB = gcmCOLSB + 256;
                            }
                            int gcmH2S = thePacket[11];
                            if (gcmH2S < 0) {
                                gcmH2S = gcmH2S + 256;
                            }
                            int gcmLEL = thePacket[12];
                            if (gcmLEL < 0) {
                                gcmLEL = gcmLEL + 256;
                            }

                            // O2 is big-endian in tenths and limited to 0..300. Bytes 0x00 and
                            // 0xD0 give 208, which is shown as "20.8".
                            int gcmo2Value = (gcmO2MSB * 256) + gcmO2LSB;
                            if (gcmo2Value > 300) {
                                gcmo2Value = 300;
                            }
                            if (gcmo2Value < 1) {
                                gcmo2Value = 0;
                            }
                            mCurrentGCMO2Value.setText(String.format(Locale.US, "%.1f", (gcmo2Value / 10.0)));

                            // CO is big-endian and limited to 0..2000. H2S and LEL each come from
                            // a single byte, limited to 0..200 and 0..100.
                            int gcmCOValue = (gcmCOMSB * 256) + gcmCOLSB;
                            if (gcmCOValue > 2000) {
                                gcmCOValue = 2000;
                            }
                            if (gcmCOValue < 1) {
                                gcmCOValue = 0;
                            }
                            mCurrentGCMCOValue.setText(String.valueOf(gcmCOValue));

                            if (gcmH2S > 200) {
                                gcmH2S = 200;
                            }
                            if (gcmH2S < 1) {
                                gcmH2S = 0;
                            }
                            mCurrentGCMH2SValue.setText(String.valueOf(gcmH2S));

                            if (gcmLEL > 100) {
                                gcmLEL = 100;
                            }
                            if (gcmLEL < 1) {
                                gcmLEL = 0;
                            }
                            mCurrentGCMLELValue.setText(String.valueOf(gcmLEL));

                            // Stored so that onMainButtonClick can re-check alarms against these
                            // readings later.
                            basicGCMO2 = gcmo2Value;
                            basicGCMCO = gcmCOValue;
                            basicGCMH2S = gcmH2S;
                            basicGCMLEL = gcmLEL;

                            // The same checks as in the trend loop. alarmState is not cleared
                            // first, so a type 1 packet with every value inside its limits leaves
                            // an earlier alarm in place.
                            if (alarmsOn) {
                                if (basicGCMO2 <= o2LowAlarm) {
                                    alarmState = 1;
                                }
                                if (basicGCMO2 >= o2HighAlarm) {
                                    alarmState = 1;
                                }
                                if (basicGCMCO >= coLowAlarm) {
                                    alarmState = 1;
                                }
                                if (basicGCMH2S >= h2sLowAlarm) {
                                    alarmState = 1;
                                }
                                if (basicGCMLEL >= lelLowAlarm) {
                                    alarmState = 1;
                                }
                                if (basicGCMCO >= coHighAlarm) {
                                    alarmState = 2;
                                }
                                if (basicGCMH2S >= h2sHighAlarm) {
                                    alarmState = 2;
                                }
                                if (basicGCMLEL >= lelHighAlarm) {
                                    alarmState = 2;
                                }
                                if (alarmState < 2) {
                                    mAlarmTimer = mAlarmNormal;
                                }
                                if (alarmState >= 2) {
                                    mAlarmTimer = mAlarmFast;
                                }
                            }
                        }
                        // Type 2 sets up a trend. Bytes 7–12 hold the O2 and LEL start and end
                        // values and durations, bytes 13–17 the CO values and flags, and bytes
                        // 18–20 the H2S start, end and duration.
                        if (transType == 2) {
                            int startgcmO2LELMSB = thePacket[7];
                            if (startgcmO2LELMSB < 0) {
                                startgcmO2LELMSB = startgcmO2LELMSB + 256;
                            }
                            int startgcmO2LSB = thePacket[8];
                            if (startgcmO2LSB < 0) {
                                startgcmO2LSB = startgcmO2LSB + 256;
                            }
                            int endgcmO2LELMSB = thePacket[9];
                            if (endgcmO2LELMSB < 0) {
                                endgcmO2LELMSB = endgcmO2LELMSB + 256;
                            }
                            int endgcmO2LSB = thePacket[10];
                            if (endgcmO2LSB < 0) {
                                endgcmO2LSB = endgcmO2LSB + 256;
                            }
                            int gcmO2Duration = thePacket[11];
                            if (gcmO2Duration < 0) {
                                gcmO2Duration = gcmO2Duration + 256;
                            }
                            int gcmLELDuration = thePacket[12];
                            if (gcmLELDuration < 0) {
                                gcmLELDuration = gcmLELDuration + 256;
                            }
                            int startgcmCOExistMSB = thePacket[13];
                            if (startgcmCOExistMSB < 0) {
                                startgcmCOExistMSB = startgcmCOExistMSB + 256;
                            }
                            int startgcmCOLSB = thePacket[14];
                            if (startgcmCOLSB < 0) {
                                startgcmCOLSB = startgcmCOLSB + 256;
                            }
                            int endgcmCOMSB = thePacket[15];
                            if (endgcmCOMSB < 0) {
                                endgcmCOMSB = endgcmCOMSB + 256;
                            }
                            int endgcmCOLSB = thePacket[16];
                            if (endgcmCOLSB < 0) {
                                endgcmCOLSB = endgcmCOLSB + 256;
                            }
                            int gcmCODuration = thePacket[17];
                            if (gcmCODuration < 0) {
                                gcmCODuration = gcmCODuration + 256;
                            }
                            int startgcmH2S = thePacket[18];
                            if (startgcmH2S < 0) {
                                startgcmH2S = startgcmH2S + 256;
                            }
                            int endgcmH2S = thePacket[19];
                            if (endgcmH2S < 0) {
                                endgcmH2S = endgcmH2S + 256;
                            }
                            int gcmH2SDuration = thePacket[20];
                            if (gcmH2SDuration < 0) {
                                gcmH2SDuration = gcmH2SDuration + 256;
                            }

                            // Bytes 7 and 9 are shared: bit 0 is the high bit of O2 and bits 1–7
                            // are LEL. For example, 0x15 gives an O2 high bit of 1 and LEL 10, so
                            // with an LSB of 4 the O2 start is 260 (26.0).
                            int startgcmO2MSB = startgcmO2LELMSB & 0x01;
                            int endgcmO2MSB = endgcmO2LELMSB & 0x01;
                            int startgcmLEL = startgcmO2LELMSB >>> 1;
                            int endgcmLEL = endgcmO2LELMSB >>> 1;

                            // Byte 13 packs the 3-bit CO start high part into bits 0–2. Bits 3 to
                            // 6 are the "use existing" flags for O2, CO, H2S and LEL.
                            int startgcmCOMSB = startgcmCOExistMSB & 0x07;
                            int gcmO2UseExisting = (startgcmCOExistMSB & 0x08) >>> 3;
                            int gcmCOUseExisting = (startgcmCOExistMSB & 0x10) >>> 4;
                            int gcmH2SUseExisting = (startgcmCOExistMSB & 0x20) >>> 5;
                            int gcmLELUseExisting = (startgcmCOExistMSB & 0x40) >>> 6;

                            // O2 start and end are limited to 0..300 tenths.
                            trendGCMO2Start = (startgcmO2MSB * 256) + startgcmO2LSB;
                            if (trendGCMO2Start < 1) {
                                trendGCMO2Start = 0;
                            }
                            if (trendGCMO2Start > 300) {
                                trendGCMO2Start = 300;
                            }
                            trendGCMO2End = (endgcmO2MSB * 256) + endgcmO2LSB;
                            if (trendGCMO2End < 1) {
                                trendGCMO2End = 0;
                            }
                            if (trendGCMO2End > 300) {
                                trendGCMO2End = 300;
                            }
                            // A duration of 0 is raised to 1 so the step calculation below never
                            // divides by zero.
                            trendGCMO2Duration = gcmO2Duration;
                            if (trendGCMO2Duration < 1) {
                                trendGCMO2Duration = 1;
                            }
                            // With the flag set, the trend starts from the current trend value
                            // instead of the sent start, so it carries on without a jump. Without
                            // the flag, the current value jumps to the sent start.
                            if (gcmO2UseExisting > 0) {
                                if (trendGCMO2 >= 0 && trendGCMO2 <= 300) {
                                    trendGCMO2Start = trendGCMO2;
                                }
                            } else {
                                if (trendGCMO2 >= 0 && trendGCMO2 <= 300) {
                                    trendGCMO2 = trendGCMO2Start;
                                }
                            }
                            // Three high bits allow up to 2047, which is limited to 2000.
                            trendGCMCOStart = (startgcmCOMSB * 256) + startgcmCOLSB;
                            if (trendGCMCOStart < 1) {
                                trendGCMCOStart = 0;
                            }
                            if (trendGCMCOStart > 2000) {
                                trendGCMCOStart = 2000;
                            }
                            trendGCMCOEnd = (endgcmCOMSB * 256) + endgcmCOLSB;
                            if (trendGCMCOEnd < 1) {
                                trendGCMCOEnd = 0;
                            }
                            if (trendGCMCOEnd > 2000) {
                                trendGCMCOEnd = 2000;
                            }
                            trendGCMCODuration = gcmCODuration;
                            if (trendGCMCODuration < 1) {
                                trendGCMCODuration = 1;
                            }
                            if (gcmCOUseExisting > 0) {
                                if (trendGCMCO >= 0 && trendGCMCO <= 2000) {
                                    trendGCMCOStart = trendGCMCO;
                                }
                            } else {
                                if (trendGCMCO >= 0 && trendGCMCO <= 2000) {
                                    trendGCMCO = trendGCMCOStart;
                                }
                            }
                            trendGCMH2SStart = startgcmH2S;
                            if (trendGCMH2SStart < 1) {
                                trendGCMH2SStart = 0;
                            }
                            if (trendGCMH2SStart > 200) {
                                trendGCMH2SStart = 200;
                            }
                            trendGCMH2SEnd = endgcmH2S;
                            if (trendGCMH2SEnd < 1) {
                                trendGCMH2SEnd = 0;
                            }
                            if (trendGCMH2SEnd > 200) {
                                trendGCMH2SEnd = 200;
                            }
                            trendGCMH2SDuration = gcmH2SDuration;
                            if (trendGCMH2SDuration < 1) {
                                trendGCMH2SDuration = 1;
                            }
                            if (gcmH2SUseExisting > 0) {
                                if (trendGCMH2S >= 0 && trendGCMH2S <= 200) {
                                    trendGCMH2SStart = trendGCMH2S;
                                }
                            } else {
                                if (trendGCMH2S >= 0 && trendGCMH2S <= 200) {
                                    trendGCMH2S = trendGCMH2SStart;
                                }
                            }
                            trendGCMLELStart = startgcmLEL;
                            if (trendGCMLELStart < 1) {
                                trendGCMLELStart = 0;
                            }
                            if (trendGCMLELStart > 100) {
                                trendGCMLELStart = 100;
                            }
                            trendGCMLELEnd = endgcmLEL;
                            if (trendGCMLELEnd < 1) {
                                trendGCMLELEnd = 0;
                            }
                            if (trendGCMLELEnd > 100) {
                                trendGCMLELEnd = 100;
                            }
                            trendGCMLELDuration = gcmLELDuration;
                            if (trendGCMLELDuration < 1) {
                                trendGCMLELDuration = 1;
                            }
                            if (gcmLELUseExisting > 0) {
                                if (trendGCMLEL >= 0 && trendGCMLEL <= 100) {
                                    trendGCMLELStart = trendGCMLEL;
                                }
                            } else {
                                if (trendGCMLEL >= 0 && trendGCMLEL <= 100) {
                                    trendGCMLEL = trendGCMLELStart;
                                }
                            }

                            // Step size is the range divided by the duration in ticks, with
                            // integer division. For example, 208 to 160 over 10 ticks gives 48/10
                            // = 4 per tick. A range smaller than the duration gives 1 per step
                            // every duration/range ticks, so 0 to 50 over 200 gives 1 every 4
                            // ticks.
                            if (trendGCMO2Start > trendGCMO2End) {
                                GCMO2Increment = (trendGCMO2Start - trendGCMO2End) / trendGCMO2Duration;
                                GCMO2IncrementInterval = 1;
                                if (GCMO2Increment < 1) {
                                    GCMO2Increment = 1;
                                    GCMO2IncrementInterval = trendGCMO2Duration / (trendGCMO2Start - trendGCMO2End);
                                }
                            } else {
                                GCMO2Increment = (trendGCMO2End - trendGCMO2Start) / trendGCMO2Duration;
                                GCMO2IncrementInterval = 1;
                                if (GCMO2Increment < 1) {
                                    GCMO2Increment = 1;
                                    // When start equals end, the interval is 0. The loop then runs
                                    // every tick, and its clamps hold the value at the end.
                                    if (trendGCMO2Start == trendGCMO2End) {
                                        GCMO2IncrementInterval = 0;
                                    } else {
                                        GCMO2IncrementInterval = trendGCMO2Duration / (trendGCMO2End - trendGCMO2Start);
                                    }
                                }
                            }
                            // Resetting the counter makes the first step arrive a full interval
                            // after the packet.
                            GCMO2TrendCounter = 0;
                            // CO, H2S and LEL steps are worked out the same way as O2.
                            if (trendGCMCOStart > trendGCMCOEnd) {
                                GCMCOIncrement = (trendGCMCOStart - trendGCMCOEnd) / trendGCMCODuration;
                                GCMCOIncrementInterval = 1;
                                if (GCMCOIncrement < 1) {
                                    GCMCOIncrement = 1;
                                    GCMCOIncrementInterval = trendGCMCODuration / (trendGCMCOStart - trendGCMCOEnd);
                                }
                            } else {
                                GCMCOIncrement = (trendGCMCOEnd - trendGCMCOStart) / trendGCMCODuration;
                                GCMCOIncrementInterval = 1;
                                if (GCMCOIncrement < 1) {
                                    GCMCOIncrement = 1;
                                    if (trendGCMCOStart == trendGCMCOEnd) {
                                        GCMCOIncrementInterval = 0;
                                    } else {
                                        GCMCOIncrementInterval = trendGCMCODuration / (trendGCMCOEnd - trendGCMCOStart);
                                    }
                                }
                            }
                            GCMCOTrendCounter = 0;
                            if (trendGCMH2SStart > trendGCMH2SEnd) {
                                GCMH2SIncrement = (trendGCMH2SStart - trendGCMH2SEnd) / trendGCMH2SDuration;
                                GCMH2SIncrementInterval = 1;
                                if (GCMH2SIncrement < 1) {
                                    GCMH2SIncrement = 1;
                                    GCMH2SIncrementInterval = trendGCMH2SDuration / (trendGCMH2SStart - trendGCMH2SEnd);
                                }
                            } else {
                                GCMH2SIncrement = (trendGCMH2SEnd - trendGCMH2SStart) / trendGCMH2SDuration;
                                GCMH2SIncrementInterval = 1;
                                if (GCMH2SIncrement < 1) {
                                    GCMH2SIncrement = 1;
                                    if (trendGCMH2SStart == trendGCMH2SEnd) {
                                        GCMH2SIncrementInterval = 0;
                                    } else {
                                        GCMH2SIncrementInterval = trendGCMH2SDuration / (trendGCMH2SEnd - trendGCMH2SStart);
                                    }
                                }
                            }
                            GCMH2STrendCounter = 0;
                            if (trendGCMLELStart > trendGCMLELEnd) {
                                GCMLELIncrement = (trendGCMLELStart - trendGCMLELEnd) / trendGCMLELDuration;
                                GCMLELIncrementInterval = 1;
                                if (GCMLELIncrement < 1) {
                                    GCMLELIncrement = 1;
                                    GCMLELIncrementInterval = trendGCMLELDuration / (trendGCMLELStart - trendGCMLELEnd);
                                }
                            } else {
                                GCMLELIncrement = (trendGCMLELEnd - trendGCMLELStart) / trendGCMLELDuration;
                                GCMLELIncrementInterval = 1;
                                if (GCMLELIncrement < 1) {
                                    GCMLELIncrement = 1;
                                    if (trendGCMLELStart == trendGCMLELEnd) {
                                        GCMLELIncrementInterval = 0;
                                    } else {
                                        GCMLELIncrementInterval = trendGCMLELDuration / (trendGCMLELEnd - trendGCMLELStart);
                                    }
                                }
                            }
                            GCMLELTrendCounter = 0;
                            // Set last, after every start, end, increment and interval is in
                            // place, so the trend loop never works from half-set values.
                            mGCMTrendMode = true;
                        }
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Turns Bluetooth off after a failed scan. The scan loop calls enable() on its next
            // cycle, so a failure leads to a Bluetooth restart.
            Log.e("BLE", "Discovery onScanFailed: " + errorCode);
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.disable();
            }
            super.onScanFailed(errorCode);
        }
    };

    /**
     * Pulls the manufacturer data out of the scan record text, keeps the first 23 values as bytes
     * and checks them. The status codes are those listed at the call site.
     */
    private int constructPacket(String data, byte[] thePacket, byte[] lastValidPacket) {

        int msdStart = data.indexOf("mManufacturerSpecificData=");
        String msdBytes;

        if (msdStart >= 0) {
            // 26 is the length of "mManufacturerSpecificData=", so the remaining text begins right
            // after the key.
            msdBytes = data.substring(msdStart + 26);
            // Takes the text between the first "[" and the first "]" after the key. This is
            // expected to be a comma-separated list of decimal numbers.
            msdBytes = msdBytes.substring(msdBytes.indexOf("[") + 1, msdBytes.indexOf("]"));
            if (msdBytes.length() < 1) {
                msdBytes = "No MS Data";
            }
        } else {
            msdBytes = "No MS Data";
        }

        // "No MS Data" splits into one entry, so the length check fails and the status stays 3,
        // with thePacket left unfilled.
        String[] theBytes = msdBytes.split(",");
        int packetStatus = 3;

        // At least 23 entries are needed. Every entry is parsed, but only the first 23 are stored.
        if (theBytes.length > 22) {
            for (int i =0; i<theBytes.length; i++) {
                int convertToInt = Integer.parseInt(theBytes[i].trim());
                if (i<23){
                    // The cast keeps the low 8 bits, so 200 is stored as -56 and read back later
                    // as 200 by adding 256.
                    thePacket[i] = (byte) convertToInt;
                }
            }
            int checksum = 0;
            // Bytes 0–21 are added as unsigned values. Byte 22 must equal 255 minus the low byte
            // of that sum. For example, a sum of 0x1234 has a low byte of 52, so the expected
            // checksum is 203.
            for (int i = 0; i < 22; i++) {
                byte byteToChecksum = thePacket[i];
                int checksumByte = byteToChecksum & 0xFF;
                checksum = checksum + checksumByte;
            }
            byte transmitChecksum = thePacket[22];
            byte transmitCalcChecksum = (byte) (255 - (checksum & 0xFF));
            packetStatus = 1;
            // A good checksum first means a repeat (status 2). Any byte that differs from
            // lastValidPacket makes it a new packet (status 0).
            if (transmitChecksum == transmitCalcChecksum) {
                packetStatus = 2;
                for (int i = 0; i < 23; i++) {
                    if (thePacket[i] != lastValidPacket[i]) {
                        packetStatus = 0;
                    }
                }
            }
        }

        return packetStatus;
    }
}

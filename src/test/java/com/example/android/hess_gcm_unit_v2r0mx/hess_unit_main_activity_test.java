/*
 * Drives the main screen under Robolectric by feeding it packets through hess_transmitter, then
 * reading back the four values shown, the background drawable and the tones played. Each test
 * starts with Bluetooth on and runs the main looper until the screen's scan loop has registered a
 * callback. It then advertises packets and moves the clock on in set steps to check the display,
 * the limits and the alarm timing. The static helpers reading, tonesIn and settingsFile are also
 * used by the settings screen tests.
 */
package com.example.android.hess_gcm_unit_v2r0mx;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.location.LocationManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class hess_unit_main_activity_test {

    /**
     * A type-00 packet from address FFFF with every value zero. The tests expect it to put the
     * display back to its defaults and end any alarm.
     */
    static final String RESET = "00000016FFFF00" + "00".repeat(15);

    ActivityController<hess_unit_main_activity> controller;
    hess_unit_main_activity activity;

    /** A type-1 packet for the device type 22: O2 in tenths, CO, H2S and LEL. */
    static String reading(String address, int o2, int co, int h2s, int lel) {
        // The header, the four-digit address, type 01, O2 and CO as two bytes each, and H2S and
        // LEL as one byte each make 13 bytes. Nine zero bytes pad this to 22, so the transmitter
        // appends the checksum. A value too wide for its field would lengthen the string and shift
        // every later field, so callers keep H2S and LEL under 256.
        return String.format("00000016%s01%04X%04X%02X%02X", address, o2, co, h2s, lel) + "00".repeat(9);
    }

    @Before
    public void bluetoothOn() {
        // Runs before every test, so a test that needs Bluetooth off turns it off after this.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Starts the main screen as a launcher would and waits for the scan loop's first scan. */
    void start() {
        controller = Robolectric.buildActivity(hess_unit_main_activity.class).setup();
        activity = controller.get();
        // A packet advertised before the first scan registers its callback would reach no one,
        // because the transmitter delivers only to registered callbacks.
        idle(5000);
    }

    static void idle(long milliseconds) {
        ShadowLooper.idleMainLooper(milliseconds, TimeUnit.MILLISECONDS);
    }

    String shown() {
        String values = "";
        // The order is O2, CO, H2S, LEL, joined by single spaces. The trim drops the leading space
        // from the first join.
        for (int id : new int[] {R.id.gcmo2current, R.id.gcmcocurrent, R.id.gcmh2scurrent, R.id.gcmlelcurrent}) {
            values = values + " " + ((TextView) activity.findViewById(id)).getText();
        }
        return values.trim();
    }

    String background() {
        ImageView image = (ImageView) activity.findViewById(R.id.myImageView);
        // Gives the entry name of the resource the drawable was built from, such as gcmbackground
        // or gcmbackground_leftred, so tests compare names instead of drawables.
        return activity.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /** The tones played while the clock moves on by the given time. */
    static List<Integer> tonesIn(long milliseconds) {
        // The played-tone list only grows, so the count taken first marks where this window's
        // tones begin.
        int before = ShadowToneGenerator.getPlayedTones().size();
        idle(milliseconds);
        List<Integer> tones = new ArrayList<>();
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones().subList(before,
                ShadowToneGenerator.getPlayedTones().size())) {
            tones.add(tone.type());
        }
        return tones;
    }

    static String settingsFile(android.content.Context context) throws Exception {
        // The settings file holds one string written with writeUTF, so it has to be read back with
        // readUTF.
        DataInputStream dis = new DataInputStream(context.openFileInput("hessgcmsettings.txt"));
        String settingsdata = dis.readUTF();
        dis.close();
        return settingsdata;
    }

    @Test
    public void startShowsDashesThenDefaultsAndWritesTheSettingsFile() throws Exception {
        // Only created, not started, so the dashes can be seen before any values arrive.
        controller = Robolectric.buildActivity(hess_unit_main_activity.class).create();
        activity = controller.get();
        assertEquals("--- --- --- ---", shown());
        controller.start().resume();
        // The defaults appear once the screen resumes.
        assertEquals("20.8 0 0 0", shown());
        assertEquals("gcmbackground", background());
        assertEquals("<deviceaddr>0000</deviceaddr><alarmson>Yes</alarmson><o2lowalarm>19.5</o2lowalarm>"
                + "<o2highalarm>23.0</o2highalarm><colowalarm>35</colowalarm><cohighalarm>100</cohighalarm>"
                + "<h2slowalarm>10</h2slowalarm><h2shighalarm>20</h2shighalarm><lellowalarm>10</lellowalarm>"
                + "<lelhighalarm>20</lelhighalarm>", settingsFile(activity));

        // Recreated, as on rotation: only the new screen's scan loop scans.
        controller.recreate();
        idle(5000);
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // One callback shows that the old screen's loop stopped with it. Two would mean both
        // screens were scanning.
        assertEquals(1, scanner.getScanCallbacks().size());
    }

    @Test
    public void limitsReadAtStartAreClampedAndFallBackToDefaults() throws Exception {
        DataOutputStream dos = new DataOutputStream(
                org.robolectric.RuntimeEnvironment.getApplication().openFileOutput("hessgcmsettings.txt", android.content.Context.MODE_PRIVATE));
        // CO low does not parse (35), CO high is past 2000, H2S low past 200 and H2S high below it.
        dos.writeUTF("<colowalarm>abc</colowalarm><cohighalarm>3000</cohighalarm>"
                + "<h2slowalarm>500</h2slowalarm><h2shighalarm>1</h2shighalarm>");
        dos.close();
        start();
        hess_transmitter.advertise(reading("FFFF", 208, 34, 150, 0));
        // CO high is clamped to 2000 and H2S high is raised to the clamped low of 200, so neither
        // 34 nor 150 reaches a limit.
        assertEquals("CO under its default low of 35, H2S under 200", List.of(), tonesIn(1000));
        hess_transmitter.advertise(reading("FFFF", 208, 2000, 0, 0));
        // CO equal to the high limit of 2000 already counts as past it. The first second holds
        // three high tones, compared with four a second once the alarm is running.
        assertEquals(List.of(94, 94, 94), tonesIn(1000));
    }

    @Test
    public void bluetoothOffAtStartOrResumeAsksToEnableItAndCloses() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, setup itself leads to the enable request and the screen finishing.
        activity = Robolectric.buildActivity(hess_unit_main_activity.class).setup().get();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Resume checks the adapter again, so turning it off while paused gives the same request.
        controller.pause().resume();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resetButtonTurnsBluetoothOffAndTheScanLoopTurnsItBackOn() {
        start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        activity.findViewById(R.id.toolbar_ble_reset_button).performClick();
        assertFalse(adapter.isEnabled());
        // Within five seconds the scan loop finds the adapter off, turns it back on and shows the
        // toast.
        idle(5000);
        assertTrue(adapter.isEnabled());
        assertEquals(activity.getString(R.string.System_EnablingBT), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanFailureTurnsBluetoothOff() {
        start();
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Iterates over a copy, so a callback that changes the scanner's list while the loop runs
        // can't disturb it.
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void readingPacketShowsItsValuesClamped() {
        start();
        hess_transmitter.advertise(reading("FFFF", 195, 50, 5, 12));
        assertEquals("19.5 50 5 12", shown());
        hess_transmitter.advertise(reading("FFFF", 301, 2001, 201, 101));
        assertEquals("30.0 2000 200 100", shown());
    }

    @Test
    public void packetsWithBadChecksumOtherTypeOtherAddressOrRepeatedChangeNothing() {
        start();
        // The right checksum of this packet is E4.
        hess_transmitter.advertise(reading("FFFF", 195, 50, 5, 12) + "E5");
        // The device type 17 instead of 16 is rejected.
        hess_transmitter.advertise(reading("FFFF", 195, 50, 5, 12).replaceFirst("^00000016", "00000017"));
        // The address 0001 matches neither the stored 0000 nor FFFF.
        hess_transmitter.advertise(reading("0001", 195, 50, 5, 12));
        assertEquals("20.8 0 0 0", shown());

        hess_transmitter.advertise(reading("FFFF", 195, 50, 5, 12) + "E4");
        assertEquals("19.5 50 5 12", shown());
        controller.pause().resume();
        // The transmitter appends E4 here, so these bytes repeat the last accepted packet exactly.
        // The test expects the repeat to be ignored even though pausing cleared the display.
        hess_transmitter.advertise(reading("FFFF", 195, 50, 5, 12));
        assertEquals("20.8 0 0 0", shown());
    }

    @Test
    public void lowAlarmBeepsAndFlipsTheBackgroundEvery500ms() {
        start();
        // CO 50 lies between the low limit of 35 and the high limit of 100, so this raises the low
        // alarm.
        hess_transmitter.advertise(reading("FFFF", 208, 50, 0, 0));
        assertEquals(List.of(27), tonesIn(500));
        assertEquals("gcmbackground_leftred", background());
        assertEquals(List.of(27), tonesIn(500));
        assertEquals("gcmbackground_rightred", background());
        assertEquals(List.of(27), tonesIn(500));
        assertEquals("gcmbackground_leftred", background());
    }

    @Test
    public void highAlarmBeepsEvery250msAndAcknowledgeRechecksTheReading() {
        start();
        hess_transmitter.advertise(reading("FFFF", 208, 150, 0, 0));
        // Lets the alarm run for a second, so the next window holds four high tones.
        idle(1000);
        assertEquals(List.of(94, 94, 94, 94), tonesIn(1000));
        // Tapping the background acknowledges the alarm, but the reading is checked again and is
        // still past 100.
        activity.findViewById(R.id.myImageView).performClick();
        assertEquals("still past the limit", List.of(94, 94, 94, 94), tonesIn(1000));

        // A reading back under the limits does not end the alarm by itself. Only an
        // acknowledgement made after it does.
        hess_transmitter.advertise(reading("FFFF", 208, 0, 0, 0));
        assertEquals("the alarm holds", List.of(94, 94, 94, 94), tonesIn(1000));
        activity.findViewById(R.id.myImageView).performClick();
        assertEquals("gcmbackground", background());
        assertEquals(List.of(), tonesIn(1000));
    }

    @Test
    public void resetPacketAndPauseClearTheAlarm() {
        start();
        hess_transmitter.advertise(reading("FFFF", 208, 150, 0, 0));
        idle(1000);
        hess_transmitter.advertise(RESET);
        assertEquals("20.8 0 0 0", shown());
        assertEquals("gcmbackground", background());
        assertEquals(List.of(), tonesIn(1000));

        // O2 18.0 is under the 19.5 low limit, so this raises the low alarm that the pause has to
        // clear.
        hess_transmitter.advertise(reading("FFFF", 180, 0, 0, 0));
        idle(1000);
        controller.pause();
        assertEquals("20.8 0 0 0", shown());
        assertEquals("gcmbackground", background());
        assertEquals(List.of(), tonesIn(1000));
    }

    @Test
    public void trendPacketStepsEachSecondAndRaisesTheAlarmOnCrossingALimit() {
        start();
        // O2 20.8 to 19.0 over 6 s (3 tenths a second), CO 0 to 3 over 6 s (1 every 2 s).
        hess_transmitter.advertise("00000016FFFF02" + "00D000BE0600" + "0000000306" + "000000" + "00");
        List<String> steps = new ArrayList<>();
        List<Integer> tones = new ArrayList<>();
        // Each second's display is read after that second's step. CO rises by 0.5 a second and
        // shows 1 at three seconds (1.5), so fractions are dropped.
        for (int second = 1; second <= 6; second++) {
            tones.addAll(tonesIn(1000));
            steps.add(shown());
        }
        assertEquals(List.of("20.5 0 0 0", "20.2 1 0 0", "19.9 1 0 0", "19.6 2 0 0", "19.3 2 0 0", "19.0 3 0 0"),
                steps);
        // 19.6 is still above the 19.5 low limit, and 19.3, at the fifth step, is the first value
        // below it.
        assertEquals("alarm from 19.3 on, every 500 ms", List.of(27, 27, 27), tones);

        // Acknowledging clears a trend alarm until the next step checks the limits again.
        activity.findViewById(R.id.myImageView).performClick();
        assertEquals("gcmbackground", background());
        assertEquals(List.of(), tonesIn(500));
        // O2 is still 19.0, under its low of 19.5, so the next check brings the low tone back.
        assertEquals(List.of(27), tonesIn(500));
    }

    @Test
    public void trendUseExistingBitStartsFromTheValueShown() {
        start();
        // The same O2 trend with all CO values zero, run for three seconds to reach 19.9.
        hess_transmitter.advertise("00000016FFFF02" + "00D000BE0600" + "0000000000" + "000000" + "00");
        idle(3000);
        assertEquals("19.9 0 0 0", shown());
        // O2 from 25.0 to 20.8 over 3 s, but with its "use existing" bit: from 19.9.
        hess_transmitter.advertise("00000016FFFF02" + "00FA00D00300" + "0800000000" + "000000" + "00");
        List<String> steps = new ArrayList<>();
        for (int second = 1; second <= 3; second++) {
            idle(1000);
            steps.add(shown());
        }
        // (20.8 - 19.9) / 3 s gives 0.3 a second, so the steps are 20.2, 20.5 and 20.8.
        assertEquals(List.of("20.2 0 0 0", "20.5 0 0 0", "20.8 0 0 0"), steps);
    }

    @Test
    public void tabletThatNeedsLocationStartsWhenTheNetworkProviderIsOn() {
        // The test treats this model as one that needs location for scanning. With the network
        // provider on, nothing has to be asked for.
        ShadowBuild.setModel("RCT6873W42M");
        LocationManager locationManager = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        start();
        // No started activity means no request to turn on location or Bluetooth.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("20.8 0 0 0", shown());
    }
}

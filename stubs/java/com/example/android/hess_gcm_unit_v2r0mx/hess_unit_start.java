/*
 * The start: runs the app in Robolectric, its host here, as a launcher would on a tablet with
 * Bluetooth on, and plays the transmitter's part with hess_transmitter. The packets given in the
 * system property "packets" (hex, separated by commas or spaces) are advertised one after another,
 * once the app's scan loop runs; after each, and each second for a few seconds, it prints what the
 * screen shows. Run by the README's start command, not by the normal test run.
 */
package com.example.android.hess_gcm_unit_v2r0mx;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class hess_unit_start {

    private static final int SECONDS_SHOWN = 6;

    private hess_unit_main_activity activity;
    private int tonesShown = 0;

    @Test
    public void start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = Robolectric.buildActivity(hess_unit_main_activity.class, launch).setup().get();
        show("started");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        for (String packet : System.getProperty("packets", "").trim().split("[,\\s]+")) {
            if (packet.isEmpty()) {
                continue;
            }
            hess_transmitter.advertise(packet);
            show("packet " + packet);
            for (int second = 1; second <= SECONDS_SHOWN; second++) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                show("  +" + second + " s");
            }
        }
    }

    private void show(String when) {
        ImageView background = (ImageView) activity.findViewById(R.id.myImageView);
        StringBuilder line = new StringBuilder(when + ": ");
        for (int id : new int[] {R.id.gcmo2current, R.id.gcmcocurrent, R.id.gcmh2scurrent, R.id.gcmlelcurrent}) {
            line.append(((TextView) activity.findViewById(id)).getText()).append("  ");
        }
        line.append(activity.getResources().getResourceEntryName(
                shadowOf(background.getDrawable()).getCreatedFromResId()));
        line.append("  tones:");
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones().subList(tonesShown,
                ShadowToneGenerator.getPlayedTones().size())) {
            line.append(" ").append(tone.type());
        }
        tonesShown = ShadowToneGenerator.getPlayedTones().size();
        System.out.println(line);
    }
}

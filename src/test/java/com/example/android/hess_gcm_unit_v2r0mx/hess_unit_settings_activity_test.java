/*
 * Checks the settings screen together with the main screen: the values it shows, how save parses,
 * clamps and normalises each field, and what save writes to the settings file. It then checks that
 * the main screen filters packets and alarms by those values. A hess_unit_main_activity_test
 * instance is reused to start the main screen, read its display and read the file, so both screens
 * share one Robolectric environment. The about screen's menu entry and its Up button are checked
 * here as well.
 */
package com.example.android.hess_gcm_unit_v2r0mx;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class hess_unit_settings_activity_test {

    /**
     * The order must match the arguments of save. The alarmson Spinner is left out because it is
     * not an EditText.
     */
    static final int[] FIELDS = {R.id.deviceaddr, R.id.o2lowalarm, R.id.o2highalarm, R.id.colowalarm,
            R.id.cohighalarm, R.id.h2slowalarm, R.id.h2shighalarm, R.id.lellowalarm, R.id.lelhighalarm};

    hess_unit_main_activity_test main = new hess_unit_main_activity_test();
    hess_unit_settings_activity settings;

    @Before
    public void bluetoothOn() {
        main.bluetoothOn();
    }

    /** Opens the settings screen from the started main screen's menu. */
    void openSettings() {
        main.start();
        // The menu click only records the intent, so the test builds the settings screen from it
        // itself.
        shadowOf(main.activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main.activity).getNextStartedActivity();
        assertEquals(hess_unit_settings_activity.class.getName(), intent.getComponent().getClassName());
        // Pauses the main screen as if covered by the new one. A test resumes it later to see the
        // saved values used.
        main.controller.pause();
        settings = Robolectric.buildActivity(hess_unit_settings_activity.class, intent).setup().get();
    }

    /** Types the given texts into the fields, in FIELDS' order (null leaves one as it is), and saves. */
    void save(String... texts) {
        // Fields beyond the given texts are left as they are.
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                ((EditText) settings.findViewById(FIELDS[i])).setText(texts[i]);
            }
        }
        ViewGroup form = (ViewGroup) settings.findViewById(R.id.deviceaddr).getParent();
        // The save button is taken to be the last child of the layout holding deviceaddr, so
        // reordering that layout breaks every save here.
        form.getChildAt(form.getChildCount() - 1).performClick();
    }

    String fields() {
        // The Spinner's selected text comes first, followed by each field's text.
        String shown = ((Spinner) settings.findViewById(R.id.alarmson)).getSelectedItem().toString();
        for (int id : FIELDS) {
            shown = shown + " " + ((EditText) settings.findViewById(id)).getText();
        }
        return shown;
    }

    @Test
    public void settingsShowTheStoredValuesSaveThemCheckedAndTheMainScreenUsesThem() throws Exception {
        openSettings();
        assertEquals("Yes 0000 19.5 23.0 35 100 10 20 10 20", fields());

        ((Spinner) settings.findViewById(R.id.alarmson)).setSelection(1);
        save("12ab", "18", "31.5", "50", "30", "abc");
        // O2 high 31.5 is clamped to 30.0, CO high 30 is raised to the CO low of 50, and the
        // unparsable H2S low keeps 10.
        assertEquals("No 12ab 18.0 30.0 50 50 10 20 10 20", fields());
        assertEquals(settings.getString(R.string.System_SettingsUpdated), ShadowToast.getTextOfLatestToast());
        assertEquals("<deviceaddr>12ab</deviceaddr><alarmson>No</alarmson><o2lowalarm>18.0</o2lowalarm>"
                + "<o2highalarm>30.0</o2highalarm><colowalarm>50</colowalarm><cohighalarm>50</cohighalarm>"
                + "<h2slowalarm>10</h2slowalarm><h2shighalarm>20</h2shighalarm><lellowalarm>10</lellowalarm>"
                + "<lelhighalarm>20</lelhighalarm>", hess_unit_main_activity_test.settingsFile(settings));
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());

        main.controller.resume();
        // The stored address 12ab matches the packet's 12AB, so the match ignores case.
        hess_transmitter.advertise(hess_unit_main_activity_test.reading("12AB", 208, 150, 0, 0));
        assertEquals("20.8 150 0 0", main.shown());
        hess_transmitter.advertise(hess_unit_main_activity_test.reading("0001", 208, 10, 0, 0));
        assertEquals("20.8 150 0 0", main.shown());
        // CO 151 rather than 150, so the packet is not a repeat. Though CO is past its high of 50,
        // alarms are off and nothing sounds.
        hess_transmitter.advertise(hess_unit_main_activity_test.reading("FFFF", 208, 151, 0, 0));
        assertEquals("20.8 151 0 0", main.shown());
        assertEquals("alarms are off", List.of(), hess_unit_main_activity_test.tonesIn(2000));
    }

    @Test
    public void settingsWithoutAFileSayThatItIsMissing() {
        // No main screen has run in this test, so no settings file exists yet.
        settings = Robolectric.buildActivity(hess_unit_settings_activity.class).setup().get();
        assertEquals(settings.getString(R.string.System_FileErr0001), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveClampsNormalisesAndFallsBack() {
        openSettings();
        // Address not 4 long; O2 in tenths with one decimal; CO and H2S clamped; LEL low with a
        // point does not parse, and LEL high below its low is raised to it.
        save("123", ".5", "2.55", "3000", "2500", "-5", "250", "1.5", "5");
        // "123" reverts to 0000, ".5" becomes 0.5 and "2.55" is cut to 2.5. CO 3000 and 2500
        // become 2000, H2S -5 becomes 0 and 250 becomes 200. LEL "1.5" keeps 10, and 5 is raised
        // to that low.
        assertEquals("Yes 0000 0.5 2.5 2000 2000 0 200 10 10", fields());
        // O2 low 40.0 is clamped to 30.0, and the high "20." is then raised to that low.
        save(null, "40.0", "20.");
        assertEquals("Yes 0000 30.0 30.0 2000 2000 0 200 10 10", fields());
        // Equal low and high limits are kept as they are.
        save(null, "20", "20.");
        assertEquals("Yes 0000 20.0 20.0 2000 2000 0 200 10 10", fields());
        save(null, "19.5", "23");
        assertEquals("Yes 0000 19.5 23.0 2000 2000 0 200 10 10", fields());
    }

    @Test
    public void aboutOpensFromTheMenuAndUpReturns() {
        main.start();
        shadowOf(main.activity).clickMenuItem(R.id.action_about);
        Intent intent = shadowOf(main.activity).getNextStartedActivity();
        assertEquals(hess_unit_about_activity.class.getName(), intent.getComponent().getClassName());
        hess_unit_about_activity about = Robolectric.buildActivity(hess_unit_about_activity.class, intent).setup().get();
        // The page layout is taken to have the app name as its second child and the about text as
        // its third.
        ViewGroup page = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(about.getString(R.string.app_name), ((TextView) page.getChildAt(1)).getText().toString());
        assertEquals(about.getString(R.string.about_text), ((TextView) page.getChildAt(2)).getText().toString());
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}

/*
 * Shows and saves the unit's alarm settings: a four-character device address, an alarms on/off
 * choice, and low and high alarm limits for O2, CO, H2S and LEL. onCreate sets up the toolbar and
 * the yes/no spinner. It then reads one UTF string from private storage, splits it into
 * tag-delimited values with getXMLTagContents and fills each field. When onSettingsUpdateClick
 * runs, hesssettingsupdate reads the fields back, clamps and orders the limits, writes the
 * corrected values into the fields and overwrites the same file with the full tag string. The read
 * and write sides must share the file name, the tag names and the writeUTF format.
 */
package com.example.android.hess_gcm_unit_v2r0mx;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class hess_unit_settings_activity extends ActionBarActivity {

    private Toolbar toolbar;
    /**
     * Yes/no spinner, set up in onCreate and read in hesssettingsupdate, so a save depends on
     * onCreate having run first.
     */
    private Spinner mAlarmsOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // hesssettingsupdate writes to the same name; changing one without the other means saved
        // settings are never read back here.
        String filename = "hessgcmsettings.txt";
        String settingsdata;

        setContentView(R.layout.hess_unit_settings_page);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow; pressing it is handled by onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The adapter lists yesno_array in the display language, and the order of its entries
        // decides which selection index stands for yes.
        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this,
                R.array.yesno_array, R.layout.hess_spinner_item);
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mAlarmsOn = (Spinner) findViewById(R.id.alarmson);
        mAlarmsOn.setAdapter(yesnoAdapter);

        // Each missing tag falls back to its default, so an older file with fewer tags still
        // loads. If the file cannot be opened, the fields keep their layout values and the spinner
        // is not set.
        // readUTF reads the single length-prefixed string that writeUTF stores in
        // hesssettingsupdate, so both sides must keep this format.
        try (DataInputStream dis = new DataInputStream(openFileInput(filename))) {
            settingsdata = dis.readUTF();
            // An empty tag such as <deviceaddr></deviceaddr> gives "", not null, so no default is
            // applied and the field is shown blank.
            String deviceaddr = getXMLTagContents(settingsdata,"<deviceaddr>","</deviceaddr>");
            if (deviceaddr == null) {
                deviceaddr = "0000";
            }
            String alarmson = getXMLTagContents(settingsdata,"<alarmson>","</alarmson>");
            if (alarmson == null) {
                alarmson = getResources().getString(R.string.English_YesNoArray_Yes);
            }
            String o2lowalarm = getXMLTagContents(settingsdata,"<o2lowalarm>","</o2lowalarm>");
            if (o2lowalarm == null) {
                o2lowalarm = "19.5";
            }
            String o2highalarm = getXMLTagContents(settingsdata,"<o2highalarm>","</o2highalarm>");
            if (o2highalarm == null) {
                o2highalarm = "23.0";
            }
            String colowalarm = getXMLTagContents(settingsdata,"<colowalarm>","</colowalarm>");
            if (colowalarm == null) {
                colowalarm = "35";
            }
            String cohighalarm = getXMLTagContents(settingsdata,"<cohighalarm>","</cohighalarm>");
            if (cohighalarm == null) {
                cohighalarm = "100";
            }
            String h2slowalarm = getXMLTagContents(settingsdata,"<h2slowalarm>","</h2slowalarm>");
            if (h2slowalarm == null) {
                h2slowalarm = "10";
            }
            String h2shighalarm = getXMLTagContents(settingsdata,"<h2shighalarm>","</h2shighalarm>");
            if (h2shighalarm == null) {
                h2shighalarm = "20";
            }
            String lellowalarm = getXMLTagContents(settingsdata,"<lellowalarm>","</lellowalarm>");
            if (lellowalarm == null) {
                lellowalarm = "10";
            }
            String lelhighalarm = getXMLTagContents(settingsdata,"<lelhighalarm>","</lelhighalarm>");
            if (lelhighalarm == null) {
                lelhighalarm = "20";
            }
            EditText editDeviceAddr = (EditText) findViewById(R.id.deviceaddr);
            editDeviceAddr.setText(deviceaddr);
            // The file holds the English yes or no word whatever the display language, so the
            // English string is compared here. Index 0 is chosen for yes and 1 for anything else,
            // which matches the save side only while yes is listed first.
            if (alarmson.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mAlarmsOn.setSelection(0);
            } else {
                mAlarmsOn.setSelection(1);
            }
            EditText editO2LowAlarm = (EditText) findViewById(R.id.o2lowalarm);
            editO2LowAlarm.setText(o2lowalarm);
            EditText editO2HighAlarm = (EditText)findViewById(R.id.o2highalarm);
            editO2HighAlarm.setText(o2highalarm);
            EditText editCOLowAlarm = (EditText)findViewById(R.id.colowalarm);
            editCOLowAlarm.setText(colowalarm);
            EditText editCOHighAlarm = (EditText)findViewById(R.id.cohighalarm);
            editCOHighAlarm.setText(cohighalarm);
            EditText editH2SLowAlarm = (EditText)findViewById(R.id.h2slowalarm);
            editH2SLowAlarm.setText(h2slowalarm);
            EditText editH2SHighAlarm = (EditText)findViewById(R.id.h2shighalarm);
            editH2SHighAlarm.setText(h2shighalarm);
            EditText editLELLowAlarm = (EditText)findViewById(R.id.lellowalarm);
            editLELLowAlarm.setText(lellowalarm);
            EditText editLELHighAlarm = (EditText)findViewById(R.id.lelhighalarm);
            editLELHighAlarm.setText(lelhighalarm);
        } catch (FileNotFoundException e) {
            // Reached when the file cannot be opened, for example before hesssettingsupdate has
            // ever written it.
            Toast.makeText(this,getResources().getString(R.string.System_FileErr0001),Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            // readUTF and the parsing run before any setText call, so a read failure here leaves
            // every field and the spinner unchanged.
            Toast.makeText(this,getResources().getString(R.string.System_FileErr0002),Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes the screen when the up arrow is pressed, and returning true reports the
        // navigation as handled. Edits that were not saved are lost.
        finish();
        return true;
    }

    /**
     * Each low limit is settled before its high limit because the high limit is compared with the
     * corrected low value. Every corrected value is also put back into its field, so the screen
     * matches what gets written. Text that will not parse falls back to the same defaults that
     * onCreate uses.
     */
    public void hesssettingsupdate() throws IOException {

        EditText editDeviceAddr = (EditText)findViewById(R.id.deviceaddr);
        EditText editO2LowAlarm = (EditText)findViewById(R.id.o2lowalarm);
        EditText editO2HighAlarm = (EditText)findViewById(R.id.o2highalarm);
        EditText editCOLowAlarm = (EditText)findViewById(R.id.colowalarm);
        EditText editCOHighAlarm = (EditText)findViewById(R.id.cohighalarm);
        EditText editH2SLowAlarm = (EditText)findViewById(R.id.h2slowalarm);
        EditText editH2SHighAlarm = (EditText)findViewById(R.id.h2shighalarm);
        EditText editLELLowAlarm = (EditText)findViewById(R.id.lellowalarm);
        EditText editLELHighAlarm = (EditText)findViewById(R.id.lelhighalarm);

        String updatedDeviceAddr = editDeviceAddr.getText().toString();
        // Only the length is checked. Any four characters, such as "12AB", are kept, while "123"
        // or "" becomes "0000".
        if (updatedDeviceAddr.length() != 4) {
            updatedDeviceAddr = "0000";
        }
        editDeviceAddr.setText(updatedDeviceAddr);


        // The spinner shows the localized yes word, but the file always gets the English yes or
        // no, which is what onCreate compares against.
        String updatedAlarmsOn = getResources().getString(R.string.English_YesNoArray_No);
        if (mAlarmsOn.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            updatedAlarmsOn = getResources().getString(R.string.English_YesNoArray_Yes);
        }
        String updatedO2LowAlarm = editO2LowAlarm.getText().toString();
        String updatedO2HighAlarm = editO2HighAlarm.getText().toString();
        String updatedCOLowAlarm = editCOLowAlarm.getText().toString();
        String updatedCOHighAlarm = editCOHighAlarm.getText().toString();
        String updatedH2SLowAlarm = editH2SLowAlarm.getText().toString();
        String updatedH2SHighAlarm = editH2SHighAlarm.getText().toString();
        String updatedLELLowAlarm = editLELLowAlarm.getText().toString();
        String updatedLELHighAlarm = editLELHighAlarm.getText().toString();

        // Each O2 text is compared in tenths. For example, "19.5" is 195 and "23" is 230, checked
        // against 300 for "30.0".
        try { if (getO2Tenths(updatedO2LowAlarm) > 300) {
                updatedO2LowAlarm = "30.0";
                editO2LowAlarm.setText(updatedO2LowAlarm);
            }
            // Negative text such as "-1.5" gives -15 and is raised to "0.0". Text that does not
            // parse, such as an empty field, resets to "19.5".
            if (getO2Tenths(updatedO2LowAlarm) < 0) {
                updatedO2LowAlarm = "0.0";
                editO2LowAlarm.setText(updatedO2LowAlarm);
            }
        } catch (NumberFormatException e) {
            updatedO2LowAlarm = "19.5";
            editO2LowAlarm.setText(updatedO2LowAlarm);
        }
        try { if (getO2Tenths(updatedO2HighAlarm) > 300) {
            updatedO2HighAlarm = "30.0";
            editO2HighAlarm.setText(updatedO2HighAlarm);
        }
            // The low value parses by now, so only a bad high value can reach the catch. A high
            // below the low, for example 18.0 against 19.5 (180 < 195), is raised to the low
            // value. This also keeps the high value from going negative.
            if (getO2Tenths(updatedO2HighAlarm) < getO2Tenths(updatedO2LowAlarm)) {
                updatedO2HighAlarm = updatedO2LowAlarm;
                editO2HighAlarm.setText(updatedO2HighAlarm);
            }
        } catch (NumberFormatException e) {
            updatedO2HighAlarm = "23.0";
            editO2HighAlarm.setText(updatedO2HighAlarm);
        }
        try { updatedO2LowAlarm.replace(" ","");
            // Rewrites the low value to exactly one decimal. "5" becomes "5.0", ".5" becomes
            // "0.5", "23." becomes "23.0", and "2.55" is cut to "2.5", which is the same tenth
            // that getO2Tenths compared.
            if (updatedO2LowAlarm.indexOf(".") < 0) {
                updatedO2LowAlarm = updatedO2LowAlarm + ".0";
            }
            if (updatedO2LowAlarm.indexOf(".") < 1) {
                updatedO2LowAlarm = "0" + updatedO2LowAlarm;
            }
            if (updatedO2LowAlarm.indexOf(".") == updatedO2LowAlarm.length() - 1) {
                updatedO2LowAlarm = updatedO2LowAlarm + "0";
            }
            if (updatedO2LowAlarm.indexOf(".") != updatedO2LowAlarm.length() - 2) {
                updatedO2LowAlarm = updatedO2LowAlarm.substring(0,updatedO2LowAlarm.indexOf(".") + 2);
                updatedO2LowAlarm.replace(" ","");
            }
            editO2LowAlarm.setText(updatedO2LowAlarm);
        } catch (NumberFormatException e) {
            updatedO2LowAlarm = "19.5";
            editO2LowAlarm.setText(updatedO2LowAlarm);
        }
        try { updatedO2HighAlarm.replace(" ","");
            // The high value gets the same one-decimal rewrite after the comparison. Cutting
            // removes only digits that getO2Tenths already ignored, so the high value stays at or
            // above the low one.
            if (updatedO2HighAlarm.indexOf(".") < 0) {
                updatedO2HighAlarm = updatedO2HighAlarm + ".0";
            }
            if (updatedO2HighAlarm.indexOf(".") < 1) {
                updatedO2HighAlarm = "0" + updatedO2HighAlarm;
            }
            if (updatedO2HighAlarm.indexOf(".") == updatedO2HighAlarm.length() - 1) {
                updatedO2HighAlarm = updatedO2HighAlarm + "0";
            }
            if (updatedO2HighAlarm.indexOf(".") != updatedO2HighAlarm.length() - 2) {
                updatedO2HighAlarm = updatedO2HighAlarm.substring(0,updatedO2HighAlarm.indexOf(".") + 2);
                updatedO2HighAlarm.replace(" ","");
            }
            editO2HighAlarm.setText(updatedO2HighAlarm);
        } catch (NumberFormatException e) {
            updatedO2HighAlarm = "23.0";
            editO2HighAlarm.setText(updatedO2HighAlarm);
        }
        // CO limits are whole numbers from 0 to 2000. Text with a decimal, such as "35.5", does
        // not parse and resets to 35.
        try { if (Integer.parseInt(updatedCOLowAlarm) > 2000) {
            updatedCOLowAlarm = "2000";
            editCOLowAlarm.setText(updatedCOLowAlarm);
        }
            if (Integer.parseInt(updatedCOLowAlarm) < 0) {
                updatedCOLowAlarm = "0";
                editCOLowAlarm.setText(updatedCOLowAlarm);
            }
        } catch (NumberFormatException e) {
            updatedCOLowAlarm = "35";
            editCOLowAlarm.setText(updatedCOLowAlarm);
        }
        try { if (Integer.parseInt(updatedCOHighAlarm) > 2000) {
            updatedCOHighAlarm = "2000";
            editCOHighAlarm.setText(updatedCOHighAlarm);
        }
            // The high value is capped only at the top. The low value is already at least 0, so
            // this check also lifts any negative high value to the low one.
            if (Integer.parseInt(updatedCOHighAlarm) < Integer.parseInt(updatedCOLowAlarm)) {
                updatedCOHighAlarm = updatedCOLowAlarm;
                editCOHighAlarm.setText(updatedCOHighAlarm);
            }
        } catch (NumberFormatException e) {
            updatedCOHighAlarm = "100";
            editCOHighAlarm.setText(updatedCOHighAlarm);
        }
        // H2S follows the CO scheme with a cap of 200 and defaults of 10 and 20.
        try { if (Integer.parseInt(updatedH2SLowAlarm) > 200) {
            updatedH2SLowAlarm = "200";
            editH2SLowAlarm.setText(updatedH2SLowAlarm);
        }
            if (Integer.parseInt(updatedH2SLowAlarm) < 0) {
                updatedH2SLowAlarm = "0";
                editH2SLowAlarm.setText(updatedH2SLowAlarm);
            }
        } catch (NumberFormatException e) {
            updatedH2SLowAlarm = "10";
            editH2SLowAlarm.setText(updatedH2SLowAlarm);
        }
        try { if (Integer.parseInt(updatedH2SHighAlarm) > 200) {
            updatedH2SHighAlarm = "200";
            editH2SHighAlarm.setText(updatedH2SHighAlarm);
        }
            if (Integer.parseInt(updatedH2SHighAlarm) < Integer.parseInt(updatedH2SLowAlarm)) {
                updatedH2SHighAlarm = updatedH2SLowAlarm;
                editH2SHighAlarm.setText(updatedH2SHighAlarm);
            }
        } catch (NumberFormatException e) {
            updatedH2SHighAlarm = "20";
            editH2SHighAlarm.setText(updatedH2SHighAlarm);
        }
        // LEL follows the same scheme with a cap of 100 and defaults of 10 and 20.
        try { if (Integer.parseInt(updatedLELLowAlarm) > 100) {
            updatedLELLowAlarm = "100";
            editLELLowAlarm.setText(updatedLELLowAlarm);
        }
            if (Integer.parseInt(updatedLELLowAlarm) < 0) {
                updatedLELLowAlarm = "0";
                editLELLowAlarm.setText(updatedLELLowAlarm);
            }
        } catch (NumberFormatException e) {
            updatedLELLowAlarm = "10";
            editLELLowAlarm.setText(updatedLELLowAlarm);
        }
        try { if (Integer.parseInt(updatedLELHighAlarm) > 100) {
            updatedLELHighAlarm = "100";
            editLELHighAlarm.setText(updatedLELHighAlarm);
        }
            if (Integer.parseInt(updatedLELHighAlarm) < Integer.parseInt(updatedLELLowAlarm)) {
                updatedLELHighAlarm = updatedLELLowAlarm;
                editLELHighAlarm.setText(updatedLELHighAlarm);
            }
        } catch (NumberFormatException e) {
            updatedLELHighAlarm = "20";
            editLELHighAlarm.setText(updatedLELHighAlarm);
        }

        String filename = "hessgcmsettings.txt";

        // Tag order does not matter to getXMLTagContents, but each name must match the one
        // onCreate searches for. Values are inserted as they stand. Apart from the device address
        // and the English yes/no word, each value is numeric text by this point.
        String tofile = "<deviceaddr>" + updatedDeviceAddr + "</deviceaddr>";
        tofile = tofile + "<alarmson>" + updatedAlarmsOn + "</alarmson>";
        tofile = tofile + "<o2lowalarm>" + updatedO2LowAlarm + "</o2lowalarm>";
        tofile = tofile + "<o2highalarm>" + updatedO2HighAlarm + "</o2highalarm>";
        tofile = tofile + "<colowalarm>" + updatedCOLowAlarm + "</colowalarm>";
        tofile = tofile + "<cohighalarm>" + updatedCOHighAlarm + "</cohighalarm>";
        tofile = tofile + "<h2slowalarm>" + updatedH2SLowAlarm + "</h2slowalarm>";
        tofile = tofile + "<h2shighalarm>" + updatedH2SHighAlarm + "</h2shighalarm>";
        tofile = tofile + "<lellowalarm>" + updatedLELLowAlarm + "</lellowalarm>";
        tofile = tofile + "<lelhighalarm>" + updatedLELHighAlarm + "</lelhighalarm>";

        try {
            // MODE_PRIVATE replaces any earlier file, so each save stores all ten tags.
            DataOutputStream dos = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE));
            // writeUTF stores a length prefix and then modified UTF-8. It throws an IOException,
            // caught below, if the encoded string is longer than 65535 bytes.
            dos.writeUTF(tofile);
            dos.close();
            Toast.makeText(this, getResources().getString(R.string.System_SettingsUpdated), Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            Toast.makeText(this,getResources().getString(R.string.System_FileErr0001),Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this,getResources().getString(R.string.System_FileErr0002),Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Takes the clicked View in the usual click-handler form and ignores it. hesssettingsupdate
     * already reports its own file errors by toast, so this catch only prints a trace.
     */
    public void onSettingsUpdateClick(View v){
        try {
            hesssettingsupdate();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // The O2 text in tenths, counting the first digit after the point: "23" and "23." are both
    // 230, ".5" is 5 and "2.55" is 25. Text without digits does not parse.
    private int getO2Tenths(String o2text){
        String digits = o2text.replace(".","");
        int point = o2text.indexOf(".");
        // No point, or a point at the end, means a whole number, which is scaled by 10. Otherwise
        // the dot-free digits are kept up to one place past the point's index, which is exactly
        // one decimal digit. For example, "19.55" gives "1955", cut to "195".
        if (point < 0 || point == digits.length()) {
            return Integer.parseInt(digits) * 10;
        }
        return Integer.parseInt(digits.substring(0,point + 1));
    }

    /**
     * Returns the text between the first startTag and the first endTag, or null if either tag is
     * missing. Empty text between the tags gives "". The end tag must come after the start tag, or
     * substring throws StringIndexOutOfBoundsException.
     */
    public String getXMLTagContents(String data,String startTag,String endTag){
        String tagContents = null;
        int tagStart = data.indexOf(startTag);
        int tagEnd = data.indexOf(endTag);
        if (tagStart >= 0 && tagEnd >= 0){
            tagContents = data.substring(tagStart + startTag.length(), tagEnd);
        }
        return tagContents;
    }

}

/*
 * Stand-in for the trainer's transmitter, a Bluetooth LE device that can't be had here. It
 * advertises the packets it is given, as a ScanRecord's manufacturer-specific data, to the scan
 * callbacks that the app has registered with its BluetoothLeScanner (Robolectric's shadow of the
 * scanner records them). A packet comes as 22 bytes in hex, to which the checksum byte is added
 * (255 minus the low byte of the sum of bytes 0..21), or as 23 bytes, sent as given.
 */
package com.example.android.hess_gcm_unit_v2r0mx;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;

public class hess_transmitter {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final int COMPANY_ID = 0xFFFF;

    private static byte[] packet(String hex) {
        byte[] thePacket = new byte[hex.length() / 2 == 22 ? 23 : hex.length() / 2];
        int checksum = 0;
        for (int i = 0; i < hex.length() / 2; i++) {
            thePacket[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            checksum = checksum + (thePacket[i] & 0xFF);
        }
        if (hex.length() / 2 == 22) {
            thePacket[22] = (byte) (255 - (checksum & 0xFF));
        }
        return thePacket;
    }

    public static void advertise(String hex) {
        byte[] thePacket = packet(hex);
        // One advertising structure: length, type 0xFF (manufacturer-specific data), company id
        // (little-endian), then the packet.
        byte[] advertisement = new byte[thePacket.length + 4];
        advertisement[0] = (byte) (thePacket.length + 3);
        advertisement[1] = (byte) 0xFF;
        advertisement[2] = (byte) (COMPANY_ID & 0xFF);
        advertisement[3] = (byte) (COMPANY_ID >> 8);
        System.arraycopy(thePacket, 0, advertisement, 4, thePacket.length);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(ADDRESS),
                ScanRecord.parseFromBytes(advertisement), -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}

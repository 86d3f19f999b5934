package com.zebra.stagenownfcutility;

import static com.zebra.stagenownfcutility.MainActivityTest.profile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] profile = profile(460);
    private ActivityController<MainActivity> main;

    /** Barcode n of the set the profile prints as: its header, then its piece of "50" + Base64. */
    private String barcode(int n, int count, String session) {
        String encoded = "50" + Base64.encodeToString(Arrays.copyOfRange(profile, 8, profile.length), Base64.NO_WRAP);
        return "" + (char) n + (char) count + session + encoded.substring((n - 1) * 256, Math.min(n * 256, encoded.length()));
    }

    /** Sends a barcode as the scanner service does. */
    private void scan(String barcode) {
        context.sendBroadcast(new Intent("com.zebra.stagenownfcutility.BARCODE").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.symbol.datawedge.data_string", barcode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first barcode reaches the browser, which opens the scan screen over it. */
    private ScanActivity startScan(String first) {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        scan(first);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        return Robolectric.buildActivity(ScanActivity.class, started).setup().get();
    }

    @Test
    public void savesTheScannedSetAsTheProfileItWasCutFrom() throws Exception {
        ScanActivity scan = startScan(barcode(2, 3, "QZ"));
        assertEquals("Barcodes to scan: 3", ((TextView) scan.findViewById(R.id.barcode_title_1)).getText().toString());
        scan(barcode(3, 3, "QZ"));
        scan(barcode(1, 3, "QZ"));

        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Dialog saveAs = ShadowDialog.getLatestDialog();
        ((EditText) saveAs.findViewById(R.id.filename)).setText("office");
        saveAs.findViewById(R.id.yes).performClick();
        assertTrue(scan.isFinishing());

        File saved = new File(Environment.getExternalStorageDirectory(), "office.bin");
        assertArrayEquals(profile, Files.readAllBytes(saved.toPath()));
        main.resume();
        GridView grid = main.get().findViewById(R.id.fileview);
        assertEquals("office.bin", ((ScanResult) grid.getItemAtPosition(0)).name);
    }

    @Test
    public void refusesBarcodesOfAnotherSetOrOutOfRange() {
        ScanActivity scan = startScan(barcode(1, 3, "QZ"));
        scan(barcode(2, 3, "AB"));
        assertEquals(context.getString(R.string.invalid), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        scan(barcode(3, 3, "QZ").replaceFirst("^\u0003", "\u0004"));
        assertEquals(context.getString(R.string.invalid), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(scan.isFinishing());
    }

    @Test
    public void savesNothingWhenTheUserDeclines() {
        ScanActivity scan = startScan(barcode(1, 3, "QZ"));
        scan(barcode(2, 3, "QZ"));
        scan(barcode(3, 3, "QZ"));
        ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
        assertTrue(scan.isFinishing());
        assertArrayEquals(new String[0], Environment.getExternalStorageDirectory().list((dir, name) -> name.endsWith(".bin")));
    }
}

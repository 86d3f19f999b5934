/*
 * Collects a profile sent as a series of scanned barcodes, each starting with a four-byte header
 * of position, total count and two session bytes. The first barcode comes in the launching intent
 * and the rest through a receiver that is active only while the screen is resumed.
 * handleBarcodeData checks each against the session fixed by the first one and stores its payload
 * in barcodeParts, which the grid adapter shows. Once every slot is filled, two dialogs ask
 * whether to save and under what name. The joined parts then go to the shared NfcDataEncoder as
 * Base64 and are written as a .bin file into the Path folder.
 */
package com.zebra.stagenownfcutility;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class ScanActivity extends AppCompatActivity {

    private GridView barcodeGrid;
    private List<String> barcodeParts;
    private BarcodeStatusAdapter barcodeAdapter;
    private TextView titleView;
    /**
     * Session bytes and part count fixed by the first barcode; every later barcode must repeat all
     * three.
     */
    private byte sessionId = 0;
    private byte sessionCheck = 0;
    private byte barcodeCount = 0;
    private String path = null;
    private Context context = null;
    private NfcDataEncoder fileStore = ApplicationEx.getNfcDataEncoder();

    // Check for notification from Datawedge
    private BroadcastReceiver dataWedgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] barcode = intent.getStringExtra("com.symbol.datawedge.data_string").getBytes();
            handleBarcodeData(barcode, false);
        }
    };

    /**
     * Shows a toast and returns false for a short, foreign or out-of-range barcode, leaving the
     * stored parts unchanged. It returns true once the part is stored, even while others are still
     * missing.
     */
    private boolean handleBarcodeData(byte[] barcode, boolean firstTime) {
        boolean allDone = true;
        if (barcode == null || barcode.length < 4) {
            Toast.makeText(this, R.string.invalid, Toast.LENGTH_LONG).show();
            return false;
        }

        // Extract the first four bytes.
        // a.  Position of this barcode
        // b.  Total number of barcodes
        // c.  Session Id.  Unique identifier for this session
        // d.  Session Check.  Second value identifying the session

        byte barcodeIndex = barcode[0];
        byte numBarcodes = barcode[1];
        byte sessId = barcode[2];
        byte sessCheck = barcode[3];

        // A session starts on the launch barcode, or when a broadcast arrives before any list
        // exists, with one empty string per expected part. A count byte above 127 reads as
        // negative, so no slots are made and the range check below rejects the barcode.
        if (firstTime || barcodeParts == null) {
            sessionId = sessId;
            sessionCheck = sessCheck;
            barcodeCount = numBarcodes;
            barcodeParts = new ArrayList<>();

            titleView.setText(getString(R.string.numbarcodes) + numBarcodes);
            for (int i = 0; i < barcodeCount; i++)
                barcodeParts.add("");
        }

        // Check if any of the fields in the barcode doesn't match the session
        if (sessionId != sessId || sessionCheck != sessCheck || barcodeCount != numBarcodes) {
            Toast.makeText(this, R.string.invalid, Toast.LENGTH_LONG).show();
            return false;
        }

        // Example: header bytes 2, 3, 7, 9 mean part 2 of 3 in session 7 with check 9. The payload
        // from byte 4 on is stored in slot 1, and a repeated scan of the same part overwrites that
        // slot.
        Log.v("NFCWriter-ScanActivity", "Captured Barcode :" + barcodeIndex + "/" + barcodeCount);
        // Reject a position outside the range of barcodes
        if (barcodeIndex < 1 || barcodeIndex > numBarcodes) {
            Toast.makeText(this, R.string.invalid, Toast.LENGTH_LONG).show();
            return false;
        }

        // Store barcode
        barcodeParts.set(barcodeIndex - 1, new String(barcode, 4, barcode.length - 4));
        // The adapter is still null during the call from onCreate, which builds it afterwards.
        if (barcodeAdapter != null)
            barcodeAdapter.notifyDataSetChanged();

        // Check if we have all the barcode elements
        for (int i = 0; i < barcodeCount; i++) {
            // An empty string marks a missing part, so a barcode with nothing after its header
            // still counts as missing.
            if (barcodeParts.get(i).isEmpty()) {
                allDone = false;
                break;
            }
        }
        // With a one-part profile this dialog opens straight from onCreate.
        if (allDone) {
            final Dialog dlg = new Dialog(this);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setContentView(R.layout.dlg_yesno);

            TextView yesView = dlg.findViewById(R.id.yes);
            TextView noView = dlg.findViewById(R.id.no);
            TextView labelView = dlg.findViewById(R.id.question);

            labelView.setText("Do you want to save this profile?");

            yesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Parts are joined in position order, whatever order they were scanned in.
                    final StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < barcodeCount; i++) {
                        sb.append(barcodeParts.get(i));
                    }

                    dlg.dismiss();

                    final Dialog dlgSaveAs = new Dialog(context);
                    dlgSaveAs.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dlgSaveAs.setContentView(R.layout.dlg_saveas);

                    TextView yesView = dlgSaveAs.findViewById(R.id.yes);
                    TextView noView = dlgSaveAs.findViewById(R.id.no);
                    TextView labelView = dlgSaveAs.findViewById(R.id.question);
                    final EditText fileNameField = dlgSaveAs.findViewById(R.id.filename);

                    labelView.setText(R.string.savefileas);
                    fileNameField.setText(R.string.barcode_filename);
                    yesView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The joined text goes to the encoder as Base64 bytes, then is written
                            // under the typed name plus .bin in the folder passed as Path.
                            fileStore.loadBase64(sb.toString().getBytes());
                            fileStore.saveToFile(path + "/" + fileNameField.getText().toString() + ".bin");
                            finish();
                            dlgSaveAs.dismiss();
                            ScanActivity.this.overridePendingTransition(0, 0);
                        }
                    });
                    noView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Declining either dialog drops the scanned parts and closes the
                            // screen.
                            finish();
                            dlgSaveAs.dismiss();
                            ScanActivity.this.overridePendingTransition(0, 0);
                        }
                    });
                    dlgSaveAs.show();
                }
            });
            noView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    dlg.dismiss();
                    ScanActivity.this.overridePendingTransition(0, 0);
                }
            });
            dlg.show();

        }


        return true;
    }

    public void onBackButton(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        titleView = findViewById(R.id.barcode_title_1);

        Intent intent = getIntent();
        path = intent.getStringExtra("Path");
        this.context = this;
        byte[] barcode = intent.getByteArrayExtra("Barcode");
        // The launch barcode starts the session; if it is rejected the screen closes at once
        // without building the grid.
        boolean chk = handleBarcodeData(barcode, true);

        if (chk == false) {
            this.finish();
            return;
        }
        barcodeGrid = findViewById(R.id.barcodeview);
        // The adapter shares barcodeParts, so later stores show up after notifyDataSetChanged.
        barcodeAdapter = new BarcodeStatusAdapter(this, barcodeParts);
        barcodeGrid.setAdapter(barcodeAdapter);
        FirebaseAnalytics fa = ApplicationEx.getAnalytics();

        if (fa != null) {
            fa.setCurrentScreen(this, null, null);
        }

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        ScanActivity.this.overridePendingTransition(0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so scans are only taken while this screen is in
        // front.
        unregisterReceiver(dataWedgeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zebra.stagenownfcutility.BARCODE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(dataWedgeReceiver, filter);
    }
}

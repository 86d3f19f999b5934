/*
 * Loads the file named by the NFCFileName extra into the shared NfcDataEncoder, then on a
 * background thread writes a PDF and PNG images to the names given by the PrintFileName and
 * ImageFile extras. The screen closes itself when both exports return. A missing name or a failed
 * load closes it before any printing starts.
 */
package com.zebra.stagenownfcutility;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

public class PrintActivity extends Activity {

    private NfcDataEncoder fileStore = ApplicationEx.getNfcDataEncoder();

    private String printFileName= null;
    private String imageFileName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);
        // Outside touches do not close the window; it closes only through finish.
        setFinishOnTouchOutside(false);


        // Obtain the source file and the output file names
        Intent intent = getIntent();
        String fileToInject = intent.getStringExtra("NFCFileName");
        printFileName = getIntent().getStringExtra("PrintFileName");
        imageFileName = getIntent().getStringExtra("ImageFile");

        if (fileToInject == null || fileToInject.isEmpty()) {
            Log.e("NFCWriter-PrintAct", "No filename provided");
            this.finish();
            PrintActivity.this.overridePendingTransition(0, 0);

            return;
        }


        // Check if it has loaded the file

        boolean chk = false;
        // The extension picks the loader, buildFromXml for .xml and loadFromFile for .bin. Any
        // other extension leaves chk false, so the screen closes with a toast.
        if (fileToInject.toLowerCase().endsWith(".xml"))
            chk = fileStore.buildFromXml(fileToInject);
        if (fileToInject.toLowerCase().endsWith(".bin"))
            chk = fileStore.loadFromFile(fileToInject);


        if (chk == false) {
            Log.e("NFCWriter-PrintAct", "Not valid file :" + fileToInject);
            Toast.makeText(this, R.string.notvalid, Toast.LENGTH_LONG).show();
            this.finish();
            PrintActivity.this.overridePendingTransition(0, 0);
            return;
        }

        FirebaseAnalytics fa = ApplicationEx.getAnalytics();
        if (fa != null) {
            fa.setCurrentScreen(this, null, null);
        }
        // The print work runs off the UI thread, on the AsyncTask pool.
        AsyncTask.execute(printTask);
    }

    private Runnable printTask = new Runnable() {
        @Override
        public void run() {
            BarcodePrintAdapter printAdapter = new BarcodePrintAdapter(getApplicationContext());
            printAdapter.printToPdf(printFileName);
            printAdapter.exportPngs(imageFileName);

            // finish is posted back to the UI thread once both exports have returned.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PrintActivity.this.finish();
                }
            });
        }
    };

}

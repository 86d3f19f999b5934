/*
 * Writes a configuration payload to NFC tags and also offers it over Android Beam. onCreate loads
 * the payload into the shared encoder from an .xml or .bin file or a Base64 barcode extra, then
 * sets up foreground dispatch so that onResume routes tag discoveries to onNewIntent. onNewIntent
 * writes on a background thread. An NfcV tag gets the raw encoder bytes block by block, each
 * checked by reading it back. If that fails, or the tag is not NfcV, an NDEF message from
 * createNdefMessage is written or formatted onto the tag. Status and progress go through
 * showMessage and updateProgress, which post to the UI thread, and notifyApproach resets the
 * screen for the next tag.
 */
package com.zebra.stagenownfcutility;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

public class WriterActivity extends android.support.v7.app.AppCompatActivity implements NfcAdapter.CreateNdefMessageCallback,
        NfcAdapter.OnNdefPushCompleteCallback
{
    /**
     * Finishes explicitly and passes 0,0 so the screen closes without a transition animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(0,0);
    }

    /**
     * Foreground-dispatch settings, built in onCreate only after a payload loads and handed to
     * enableForegroundDispatch in onResume.
     */
    PendingIntent pendingIntent;
    IntentFilter[] intentFilters;
    String[][] techLists;
    NfcAdapter nfcAdapter;

    private TextView statusView;
    private TextView percentView;
    private TextView profileView;
    private TextView status2View;

    private String fileName = "";

    private FirebaseAnalytics analytics = null;
    /**
     * Shared encoder from ApplicationEx; onCreate fills it, and both the NfcV block writer and
     * createPayloadRecord read its bytes through getData.
     */
    private NfcDataEncoder payloadBuilder = ApplicationEx.getNfcDataEncoder();

    /**
     * Returns true only on success. Every failure shows a status message and returns false,
     * including any exception from connect, write or format.
     */
    private boolean writeNdefTag(NdefMessage message, Tag tag) {
        try {
            // Size of the full serialized message, record headers included, compared against
            // getMaxSize below.
            int size = message.toByteArray().length;
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                Log.i("StageNow-Writer", "Found NDEF Tag");
                ndef.connect();
                if (!ndef.isWritable()) {
                    showMessage(R.string.readonly);
                    Log.e("StageNow-Writer", "Tag is Read only");
                    ndef.close();
                    return false;
                }
                int maxSize = ndef.getMaxSize();
                if (maxSize < size) {
                    showMessage(R.string.toosmall);
                    Log.e("StageNow-Writer", "Tag is too small");
                    ndef.close();
                    return false;
                }
                ndef.writeNdefMessage(message);
                ndef.close();
            } else {
                NdefFormatable nformat = NdefFormatable.get(tag);
                if (nformat != null) {
                    nformat.connect();
                    nformat.format(message);
                    Log.e("StageNow-Writer", "Tag formatted");
                    nformat.close();
                } else {
                    showMessage(R.string.ndefnosupport);
                    Log.e("StageNow-Writer", "Tag not supported");
                    return false;
                }
            }
        } catch (Exception e) {
            showMessage(R.string.failed);
            e.printStackTrace();
            return false;
        }
        showMessage(R.string.complete);
        Log.i("StageNow-Writer", "NDEF Tag Written");
        return true;
    }

    /**
     * Writes the encoder's raw bytes to an ISO 15693 tag four bytes per block, reading each block
     * back to check it. Synchronized so two tag events cannot interleave commands on this
     * activity. Returns false when the tag has no NfcV technology, is too small, fails
     * verification or throws.
     */
    private synchronized boolean writeNfcVTag(Tag tag) {
        byte[] tagUid = null;
        byte tagOption = 0;
        int blockSize = 0;
        int blockCount = 0;

        NfcV nfcvTag = NfcV.get(tag);
        if (nfcvTag == null)
            return false;
        Log.i("StageNow-Writer", "Found NFCV Tag");
        try
        {
            nfcvTag.connect();
            tagUid = nfcvTag.getTag().getId();
            Log.i("StageNow-Writer", "Tag ID:" + bytesToHex(tagUid));
            byte[] tagPayload = payloadBuilder.getData();
            // ISO 15693 Get System Information (0x2B) with flags 0x22, addressed mode plus high
            // data rate, followed by the tag UID.
            byte[] command = new byte[]{0x22, 0x2B};
            byte[] cmd = new byte[command.length+tagUid.length];
            System.arraycopy(command, 0, cmd, 0, command.length);
            System.arraycopy(tagUid, 0, cmd, command.length, tagUid.length);
            byte[] response;
            // Read the system information; any failure here leaves the tag size unknown
            try {
                response = nfcvTag.transceive(cmd);
                int responseFlags = response[1];
                // In the reply, byte 0 is the status flags, byte 1 the info flags tested below,
                // and bytes 2 to 9 the UID. Optional fields therefore start at offset 10, in the
                // order DSFID, AFI, memory size.
                int pos=10;
                if ((responseFlags & 0x1)  == 1) {
                    tagOption = response[pos];
                    pos++;
                }
                if ((responseFlags & 0x2)  == 2)
                    pos++;
                if ((responseFlags & 0x4)  == 4)
                {
                    // Memory size holds block count minus one, then block size minus one; e.g.
                    // bytes 0x3F and 0x03 give 64 blocks of 4 bytes, a 256-byte tag.
                    blockCount = (response[pos] & 0xFF)+1;
                    pos++;
                    blockSize = (response[pos] & 0xF)+1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                blockSize = 0;
            }
            Log.i("StageNow-Writer", "Tag DSF :" + tagOption +" Blocksize : "+blockSize + " BlockCount: "+blockCount);

            // A zero size, from an absent memory field or a failed query, skips the capacity check
            // and writing goes ahead.
            int tagSize = blockSize * blockCount;
            if ((tagSize != 0) && (tagSize < tagPayload.length))
            {
                showMessage(R.string.toosmall);
                Log.e("StageNow-Writer", "NFCv Tag is too small");
                nfcvTag.close();
                return false;
            }
            showMessage(R.string.nfcwrite);

            // Payload is split into 4-byte blocks, the last one zero-padded; e.g. 10 bytes become
            // block 0 (bytes 0-3), block 1 (4-7) and block 2 (8-9 plus two zeros).
            byte[] payloadBlock = new byte[4];
            int payloadPos = 0;
            int blockPos = 0;
            int numBlocks = tagPayload.length/4;
            while (payloadPos < tagPayload.length) {
                payloadBlock[0]=0;
                payloadBlock[1]=0;
                payloadBlock[2]=0;
                payloadBlock[3]=0;
                // Once four or fewer bytes remain, cpySize becomes the count left: at payloadPos 8
                // of 10, 12 >= 10 gives 10 - 8 = 2.
                int cpySize = payloadPos+4;
                if (cpySize >= tagPayload.length)
                    cpySize = tagPayload.length - payloadPos;
                else
                    cpySize = payloadBlock.length;
                System.arraycopy(tagPayload, payloadPos, payloadBlock, 0, cpySize);
                Log.i("StageNow-Writer", "Write Block :"+blockPos+" / "+numBlocks+ " "+bytesToHex(payloadBlock));
                // Write Single Block (0x21) with flags 0x62, which adds the option flag to
                // addressed high-rate mode; the block number goes as one byte after the UID.
                command = new byte[]{0x62, 0x21};
                byte[] block = new byte[]{(byte) blockPos};
                cmd = new byte[command.length + tagUid.length + block.length + payloadBlock.length];
                System.arraycopy(command, 0, cmd, 0, command.length);
                System.arraycopy(tagUid, 0, cmd, command.length, tagUid.length);
                System.arraycopy(block, 0, cmd, command.length + tagUid.length, block.length);
                System.arraycopy(payloadBlock, 0, cmd, command.length + tagUid.length + block.length, payloadBlock.length);
                boolean error = false;
                try {
                    response = nfcvTag.transceive(cmd);
                    // A first reply byte of 0 means no error flag; anything else, or an exception,
                    // triggers the second attempt below.
                    if ((response[0] == 0)) {
                        error = false;
                    }
                    else
                        error = true;
                } catch (Exception e) {
                    error = true;
                }

                if (error) {
                    // We try legacy tags
                    command = new byte[]{0x22, 0x21};
                    cmd = new byte[command.length + tagUid.length + block.length + payloadBlock.length];
                    System.arraycopy(command, 0, cmd, 0, command.length);
                    System.arraycopy(tagUid, 0, cmd, command.length, tagUid.length);
                    System.arraycopy(block, 0, cmd, command.length + tagUid.length, block.length);
                    System.arraycopy(payloadBlock, 0, cmd, command.length + tagUid.length + block.length, payloadBlock.length);
                    try {
                        response = nfcvTag.transceive(cmd);
                    } catch (Exception e) {
                    }
                }
                // numBlocks uses integer division, so with 10 bytes it is 2 and block 1 reports 50
                // %; values of 100 or more hide the percentage.
                updateProgress(blockPos * 100 / numBlocks);
                // Read Back
                command = new byte[]{0x22, 0x20};
                cmd = new byte[command.length + tagUid.length + block.length];
                System.arraycopy(command, 0, cmd, 0, command.length);
                System.arraycopy(tagUid, 0, cmd, command.length, tagUid.length);
                System.arraycopy(block, 0, cmd, command.length + tagUid.length, block.length);
                response = nfcvTag.transceive(cmd);
                Log.i("StageNow-Writer", "Read Block :" + blockPos + " / " + numBlocks + " " + bytesToHex(response));
                // When the read reply carries an error flag, the block is not compared and the
                // loop moves on.
                if (response[0] == 0) {
                    if ((response[1] != payloadBlock[0]) || (response[2] != payloadBlock[1]) || (response[3] != payloadBlock[2])|| (response[4] != payloadBlock[3])) {
                        Log.e("StageNow-Writer", "Read Verification Error");
                        nfcvTag.close();
                        showMessage(R.string.failed);
                        return false;
                    }
                }
                payloadPos += 4;
                blockPos += 1;
            }
            nfcvTag.close();
            // 100 falls outside the 1-99 display range, so this hides the percentage.
            updateProgress(100);
        } catch (Exception e)
        {
            e.printStackTrace();
            try {
                nfcvTag.close();
            } catch (Exception closeError) {
            }
            showMessage(R.string.failed);
            Log.i("StageNow-Writer", "NFCV Tag Write Failed");
            return false;
        }
        showMessage(R.string.complete);
        Log.i("StageNow-Writer", "NFCV Tag Written");
        return true;
    }

    /**
     * Shows the percentage only for values strictly between 0 and 100; 0 and 100 hide it, which
     * callers use to reset the display.
     */
    private void updateProgress(final int progress)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((progress > 0) && (progress < 100)) {
                    percentView.setVisibility(View.VISIBLE);
                    percentView.setText(progress + " %");
                } else {
                    percentView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Posts to the UI thread so the background writers can call it. The approach prompt fills the
     * secondary line with instructions; every other message also pops a short toast and clears
     * that line.
     */
    private void showMessage(final int messageId)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (messageId != R.string.approach)
                {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                    status2View.setText("");
                } else {
                    status2View.setText(R.string.statusinfo);
                }
                statusView.setText(messageId);
            }
        });
    }

    /**
     * Builds the external-type record from the encoder data minus its first 8 bytes, which only
     * the NfcV path writes. Below Android O, the BackwardCompat preference (true by default)
     * selects the 4-byte type; otherwise, and always from O on, the named external type is used.
     */
    private NdefRecord createPayloadRecord() {
        SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);

        NdefRecord r;
        byte[] tagPayload = payloadBuilder.getData();
        // Requires getData to return at least 8 bytes, since the array size and copy length are
        // both length minus 8.
        byte []payload = new byte[tagPayload.length-8];
        System.arraycopy(tagPayload, 8, payload, 0, tagPayload.length-8);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            if(settings.getBoolean("BackwardCompat", true))
                r = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, new byte[]{0x11, 0x12, 0x13, 0x14}, new byte[0], payload);
            else
                r = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, "urn:nfc:ext:ZebraStageNow.com:f".getBytes(), new byte[0], payload);
        }
        else
            r = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, "urn:nfc:ext:ZebraStageNow.com:f".getBytes(), new byte[0], payload);

        return r;
    }

    /**
     * After 2.5 s, plays a 200 ms pip and releases the ToneGenerator 200 ms later. It then returns
     * the screen to the approach prompt with the percentage hidden.
     */
    private void notifyApproach() {
        statusView.postDelayed(new Runnable() {
            @Override
            public void run() {
                final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                toneG.startTone(ToneGenerator.TONE_CDMA_PIP, 200);
                statusView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toneG.release();
                    }
                }, 200);
                showMessage(R.string.approach);
                updateProgress(0);
            }
        }, 2500);
    }

    /**
     * An Android Application Record makes Android open the named package when the tag is read;
     * returns null if creating it throws.
     */
    private NdefRecord createAppRecord() {
        NdefRecord n = null;
        try {
            n = NdefRecord.createApplicationRecord("com.symbol.tool.stagenow");
        } catch (Exception e)
        {
        }
        return n;
    }

    /**
     * Formats bytes as colon-separated uppercase hex pairs for logging, e.g. {0x0A, (byte)0xFF}
     * gives 0A:FF; an empty array gives an empty string.
     */
    public String bytesToHex(byte[] bytes) {
        String[] hexArray = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };

        StringBuilder sb = new StringBuilder();
        for ( int i = 0; i < bytes.length; i++ ) {
            int v = bytes[i] & 0xFF;
            sb.append( hexArray[(v >> 4) & 0x0F]);
            sb.append( hexArray[v & 0x0F] );
            if (i != (bytes.length-1) )
                sb.append(":");
        }
        return sb.toString();
    }

    /**
     * Beam callback, also called directly by onNewIntent with a null event, which is not used. The
     * WriteAppStart preference, false by default, puts the application record ahead of the payload
     * record.
     */
    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {

        SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
        if(settings.getBoolean("WriteAppStart", false)) {
            return new NdefMessage(
                    new NdefRecord[]{
                            createAppRecord(),
                            createPayloadRecord()
                    }
            );
        }

        return new NdefMessage(
                new NdefRecord[]{
                        createPayloadRecord()
                }
        );
    }

    public void onBackButton(View view)
    {
        onBackPressed();
    }
    /**
     * Views, the profile label and the dispatch settings are set only for a valid payload; every
     * other path finishes the activity without animation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_writer);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Missing or disabled NFC only warns; the activity continues, and the later NFC calls are
        // guarded by the null check below.
        if (nfcAdapter == null || !nfcAdapter.isEnabled())
            Toast.makeText(this, "NFC Adapter not enabled", Toast.LENGTH_LONG).show();

        if (nfcAdapter != null) {
            nfcAdapter.setNdefPushMessageCallback(this, this);
            nfcAdapter.setOnNdefPushCompleteCallback(this, this);
        }

        fileName = getIntent().getStringExtra("NFCFileName");
        String barcode = getIntent().getStringExtra("NFCBarcode");
        boolean valid = false;
        if ((fileName != null) && (!fileName.isEmpty())) {
            if (fileName.toLowerCase().endsWith(".xml")) {
                valid = payloadBuilder.buildFromXml(fileName);
            }
            if (fileName.toLowerCase().endsWith(".bin")) {
                valid = payloadBuilder.loadFromFile(fileName);
            }
            // A barcode extra replaces the file's result because loadBase64 runs last; the file
            // name must still be non-empty since it feeds the profile label.
            if (barcode != null)
                valid = payloadBuilder.loadBase64(barcode.getBytes());

            if (valid)
            {
                statusView = findViewById(R.id.status);
                percentView = findViewById(R.id.percent);
                profileView = findViewById(R.id.profile);
                status2View = findViewById(R.id.status2);

                // Label is the file name with the .xml or .bin extension removed, e.g.
                // profiles/Kiosk.bin shows as Kiosk.
                String profileName = new File(fileName).getName();
                if (fileName.endsWith(".xml"))
                {
                    profileName = profileName.substring(0, profileName.lastIndexOf(".xml"));
                }
                if (fileName.endsWith(".bin"))
                {
                    profileName = profileName.substring(0, profileName.lastIndexOf(".bin"));
                }
                profileView.setText(getResources().getString(R.string.profile)+" : "+profileName);

                // SINGLE_TOP keeps tag discoveries in this running instance, so they arrive in
                // onNewIntent instead of starting a new activity.
                pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, WriterActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),0);
                IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
                IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
                intentFilters = new IntentFilter[] {ndef, tech};
                // Each inner array is one alternative, so a tag with any one of NfcV, Ndef or
                // NdefFormatable is dispatched.
                techLists = new String[][] {new String[] {NfcV.class.getName()}, new String[] {Ndef.class.getName()}, new String[] {NdefFormatable.class.getName()}};

                analytics = ApplicationEx.getAnalytics();
                if (analytics != null) {
                    analytics.setCurrentScreen(this, null, null);
                }
                return;
            } else  {
                Log.e("NFCWriter-WriterAct", "Not valid file :" + fileName);
                Toast.makeText(this, R.string.notvalid, Toast.LENGTH_LONG).show();
            }
        } else {
            Log.e("NFCWriter-WriterAct", "No filename provided");
        }
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * After a Beam transfer, shows the beam message, then the prompt for the next device via
     * notifyApproach.
     */
    @Override
    public void onNdefPushComplete(NfcEvent nfcEvent) {
        showMessage(R.string.beam);
        notifyApproach();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null)
            return;
        // Tag I/O runs on an AsyncTask background thread, off the UI thread.
        AsyncTask.execute(new Runnable() {
            public void run() {
                boolean cont = true;
                // NfcV is tried first when listed; cont stays true if that write fails, so the tag
                // then gets the NDEF path.
                for(String techTag : tag.getTechList()) {
                    if ((techTag.equals(NfcV.class.getName())) && cont)
                    {
                        if (writeNfcVTag(tag))
                            cont=false;
                    }
                }

                if (cont)
                {
                    NdefMessage message = createNdefMessage(null);
                    writeNdefTag(message, tag);
                }
                // Runs whatever the outcome, resetting the prompt 2.5 s later.
                notifyApproach();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disabling foreground dispatch here pairs with enabling it in onResume, so it is active
        // only while the activity is resumed.
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
        }
    }



}

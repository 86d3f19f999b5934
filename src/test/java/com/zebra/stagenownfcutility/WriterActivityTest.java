/*
 * Drives the NFC writer screen by handing it tags in the NFC service's tech-discovered intent. It
 * covers NfcV block writes, NDEF and formatable tags, the Beam message, a profile carried in a
 * barcode string, a device without NFC, and files that are not profiles. Before each test, the
 * device gets an enabled NFC adapter and a 30-byte profile is written to p.bin. startWriter,
 * finishBackgroundWork and writeTag are shared with the encoder and print tests; writeTag returns
 * the status text shown once the write has run.
 */
package com.zebra.stagenownfcutility;

import static com.zebra.stagenownfcutility.MainActivityTest.profile;
import static com.zebra.stagenownfcutility.MainActivityTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import nfc.standin.TagStandIn;

@RunWith(RobolectricTestRunner.class)
public class WriterActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] profile = profile(30);
    private File profileFile;

    @Before
    public void giveTheDeviceNfc() throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        // Thirty bytes do not fill a 4-byte block evenly, which tests the padding of the last
        // block.
        profileFile = write(new File(Environment.getExternalStorageDirectory(), "p.bin"), profile);
    }

    static ActivityController<WriterActivity> startWriter(Intent intent) {
        // setup brings the writer through resume, so it is ready for a tag intent.
        return Robolectric.buildActivity(WriterActivity.class, intent).setup();
    }

    private ActivityController<WriterActivity> startWriter(String fileName) {
        return startWriter(new Intent(context, WriterActivity.class).putExtra("NFCFileName", fileName));
    }

    /** Waits for the work the app handed to AsyncTask.execute, then runs what it posted back. */
    static void finishBackgroundWork() throws Exception {
        // A task queued on SERIAL_EXECUTOR runs only after every task queued before it, so waiting
        // for it waits for the app's work. The 20-second limit turns a stuck write into a
        // TimeoutException instead of a hang.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(20, TimeUnit.SECONDS);
        // Idling the main looper then runs the results the background work posted, such as the
        // status text.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Brings the tag near, as the NFC service's foreground dispatch does, and waits for the write. */
    static String writeTag(ActivityController<WriterActivity> writer, TagStandIn tag) throws Exception {
        // newIntent delivers the tag to the running writer, as foreground dispatch would.
        writer.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.tag));
        finishBackgroundWork();
        return ((TextView) writer.get().findViewById(R.id.status)).getText().toString();
    }

    private static byte[] body(byte[] profile) {
        return Arrays.copyOfRange(profile, 8, profile.length);
    }

    @Test
    public void writesTheProfileToAnNfcVTagBlockByBlock() throws Exception {
        TagStandIn tag = TagStandIn.nfcV(16);
        assertEquals(context.getString(R.string.complete), writeTag(startWriter(profileFile.getPath()), tag));
        // Compares 32 bytes: the profile plus two zeros. This shows the last block was padded with
        // zeros and not filled with other data.
        assertArrayEquals(Arrays.copyOf(profile, 32), Arrays.copyOf(tag.memory(), 32));
    }

    @Test
    public void refusesAnNfcVTagSmallerThanTheProfile() throws Exception {
        // Seven blocks give 28 bytes, fewer than the 30-byte profile.
        TagStandIn tag = TagStandIn.nfcV(7);
        // Refused as NfcV, the tag is then tried as NDEF, which it lacks.
        assertEquals(context.getString(R.string.ndefnosupport), writeTag(startWriter(profileFile.getPath()), tag));
        // The too-small toast came before the NDEF attempt set the status, so the test checks that
        // it was shown at some point, not that it was the latest.
        assertTrue(ShadowToast.showedToast(context.getString(R.string.toosmall)));
        // The memory stays all zeros: nothing was written before the size was refused.
        assertArrayEquals(new byte[28], tag.memory());
    }

    @Test
    public void writesAnNdefMessageLedByTheAppRecordAndOffersItByBeam() throws Exception {
        // With WriteAppStart set, the message must start with a record carrying the package name,
        // before the record that carries the profile body.
        context.getSharedPreferences("Preferences", 0).edit().putBoolean("WriteAppStart", true).commit();
        ActivityController<WriterActivity> writer = startWriter(profileFile.getPath());
        TagStandIn tag = TagStandIn.ndef(200, true);
        assertEquals(context.getString(R.string.complete), writeTag(writer, tag));

        NdefRecord[] records = tag.message.getRecords();
        assertEquals(2, records.length);
        assertEquals("com.symbol.tool.stagenow", new String(records[0].getPayload()));
        assertEquals(NdefRecord.TNF_EXTERNAL_TYPE, records[1].getTnf());
        // The NDEF record holds only the body; the 8-byte header is not written.
        assertArrayEquals(body(profile), records[1].getPayload());

        // The Beam callback offers the same message that was written to the tag. The event it is
        // passed is not used here, so null is enough.
        NdefMessage beamed = shadowOf(NfcAdapter.getDefaultAdapter(context)).getNdefPushMessageCallback().createNdefMessage(null);
        assertEquals(tag.message, beamed);

        TagStandIn blank = TagStandIn.formatable();
        // The same writer also handles a blank, formatable tag, which ends up with the same
        // message.
        assertEquals(context.getString(R.string.complete), writeTag(writer, blank));
        assertEquals(tag.message, blank.message);
    }

    @Test
    public void refusesReadOnlyAndTooSmallNdefTags() throws Exception {
        ActivityController<WriterActivity> writer = startWriter(profileFile.getPath());
        // A read-only tag and a writable one too small for the message are each refused with their
        // own status, and neither gets a message.
        TagStandIn readOnly = TagStandIn.ndef(200, false);
        assertEquals(context.getString(R.string.readonly), writeTag(writer, readOnly));
        TagStandIn small = TagStandIn.ndef(20, true);
        assertEquals(context.getString(R.string.toosmall), writeTag(writer, small));
        assertNull(readOnly.message);
        assertNull(small.message);
    }

    @Test
    public void writesTheProfileABarcodeCarries() throws Exception {
        // The barcode carries "50" followed by the Base64 of the body. No file named scanned.bin
        // exists, so the profile can only come from this extra.
        String barcode = "50" + Base64.encodeToString(body(profile), Base64.NO_WRAP);
        Intent intent = new Intent(context, WriterActivity.class).putExtra("NFCFileName", "scanned.bin").putExtra("NFCBarcode", barcode);
        TagStandIn tag = TagStandIn.nfcV(16);
        assertEquals(context.getString(R.string.complete), writeTag(startWriter(intent), tag));
        assertArrayEquals(Arrays.copyOf(profile, 32), Arrays.copyOf(tag.memory(), 32));
    }

    @Test
    public void opensTheProfileOnADeviceWithoutNfc() {
        // Without NFC hardware, the writer stays open and shows a toast. A pause followed by a
        // resume must not crash it.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        ActivityController<WriterActivity> writer = startWriter(profileFile.getPath());
        assertFalse(writer.get().isFinishing());
        assertEquals("NFC Adapter not enabled", ShadowToast.getTextOfLatestToast());
        writer.pause().resume();
    }

    @Test
    public void finishesOnAFileThatIsNotAProfile() {
        // Three cases close the writer: a path that does not exist (p.bin.txt), no file extra, and
        // a missing .bin file. Only the last checks the not-valid toast.
        assertTrue(startWriter(profileFile.getPath() + ".txt").get().isFinishing());
        assertTrue(startWriter(new Intent(context, WriterActivity.class)).get().isFinishing());
        WriterActivity missing = startWriter(new File(profileFile.getParent(), "missing.bin").getPath()).get();
        assertTrue(missing.isFinishing());
        assertEquals(context.getString(R.string.notvalid), ShadowToast.getTextOfLatestToast());
    }
}

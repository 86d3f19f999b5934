/*
 * Checks that a provisioning XML document, opened in the writer, becomes tag bytes using the
 * codes, code sizes, methods and value lists of a DSD file, and that a document the DSD does not
 * cover is refused. Before each test, the DSD is written under stagenow/dsd in external storage,
 * and the shared encoder reloads it, because ApplicationEx loaded the DSD files at start-up before
 * this file existed. Tag writes go through WriterActivityTest's startWriter and writeTag.
 */
package com.zebra.stagenownfcutility;

import static com.zebra.stagenownfcutility.MainActivityTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import nfc.standin.TagStandIn;

@RunWith(RobolectricTestRunner.class)
public class NfcDataEncoderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File root = Environment.getExternalStorageDirectory();

    /**
     * Each encode entry gives a parm's code, how many bytes the code takes, and how its value is
     * written. Mode's value is looked up in the list named modes.
     */
    static final String WIFI_DSD = "<wap-semanticsdoc version=\"4.3\">\n"
            + "  <characteristic type=\"Wifi\">\n"
            + "    <parm name=\"SSID\"/>\n"
            + "    <parm name=\"Mode\" encoderef=\"modes\"/>\n"
            + "    <characteristic type=\"Key\">\n"
            + "      <parm name=\"Enabled\"/>\n"
            + "      <parm name=\"Blob\"/>\n"
            + "    </characteristic>\n"
            + "  </characteristic>\n"
            + "  <encode name=\"SSID\" code=\"1\" codesize=\"1\" method=\"string\"/>\n"
            + "  <encode name=\"Mode\" code=\"2\" codesize=\"1\" datasize=\"2\" method=\"integer\"/>\n"
            + "  <encode name=\"Enabled\" code=\"3\" codesize=\"1\" method=\"boolean\"/>\n"
            + "  <encode name=\"Blob\" code=\"260\" codesize=\"2\" method=\"binary\"/>\n"
            + "  <list name=\"modes\">\n"
            + "    <item code=\"1\" text=\"open\"/>\n"
            + "    <item code=\"2\" text=\"secure\"/>\n"
            + "  </list>\n"
            + "</wap-semanticsdoc>\n";

    /**
     * Only the characteristic type and the Mode value vary, so each refusal case breaks exactly
     * one thing the DSD checks.
     */
    static String document(String type, String mode) {
        return "<wap-provisioningdoc>\n"
                + "  <characteristic type=\"" + type + "\">\n"
                + "    <parm name=\"SSID\" value=\"lab\"/>\n"
                + "    <parm name=\"Mode\" value=\"" + mode + "\"/>\n"
                + "    <characteristic type=\"Key\">\n"
                + "      <parm name=\"Enabled\" value=\"true\"/>\n"
                + "      <parm name=\"Blob\" value=\"ab\"/>\n"
                + "    </characteristic>\n"
                + "  </characteristic>\n"
                + "</wap-provisioningdoc>\n";
    }

    /** Writes the DSD file where the device keeps them, and has the encoder read them again. */
    @Before
    public void installDsdFiles() throws Exception {
        write(new File(root, "stagenow/dsd/Wifi.dsd"), WIFI_DSD.getBytes("UTF-8"));
        // The encoder reads the files from disk again, and the test fails if that reports failure.
        assertTrue(ApplicationEx.getNfcDataEncoder().loadDsdFiles(context));
        // The writer needs an enabled NFC adapter, or it never reaches the encoding step.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    private Intent writerFor(String xml) throws Exception {
        File file = write(new File(root, "wifi.xml"), xml.getBytes("UTF-8"));
        return new Intent(context, WriterActivity.class).putExtra("NFCFileName", file.getPath());
    }

    @Test
    public void encodesAProvisioningDocumentWithTheDsdFiles() throws Exception {
        // The 33 in the header is the whole array: 9 + 6 + 5 + 3 + 2 + 8. Values of more than one
        // byte go low byte first: code 260 is 0x0104, written as 4, 1; the blob length 2 fills
        // four bytes; and Mode's 2 fills its datasize of two bytes.
        byte[] expected = {
                0x00, 0x08, 0x00, 33, 0x0b, 0x0c, 0x0d, 0x0e, 0x00,  // header, size 33, zero byte
                0x00, 0x00, 0x2b, (byte) 0xe6, 4, 3,                  // service: zero, CRC-16 of "Wifi", DSD version 4.3
                1, 'l', 'a', 'b', 0,                                  // SSID: code, string and its terminator
                2, 2, 0,                                              // Mode: "secure" is 2 in the list, 2 bytes
                3, 1,                                                 // Key/Enabled: true
                4, 1, 2, 0, 0, 0, 'a', 'b'};                          // Key/Blob: code 260, length, bytes
        // Its 64 bytes of memory hold the 33-byte result, as the 28-byte memory of nfcV(7) in
        // WriterActivityTest scales.
        TagStandIn tag = TagStandIn.nfcV(16);
        String status = WriterActivityTest.writeTag(WriterActivityTest.startWriter(writerFor(document("Wifi", "secure"))), tag);
        assertEquals(context.getString(R.string.complete), status);
        // Only the encoded length is compared; the rest of the tag memory is not checked.
        assertArrayEquals(expected, Arrays.copyOf(tag.memory(), expected.length));
    }

    @Test
    public void refusesWhatTheDsdFilesDoNotName() throws Exception {
        // No characteristic named Bluetooth is in the DSD, so the writer closes with the not-valid
        // toast.
        assertTrue(WriterActivityTest.startWriter(writerFor(document("Bluetooth", "secure"))).get().isFinishing());
        assertEquals(context.getString(R.string.notvalid), ShadowToast.getTextOfLatestToast());
        // Clears the toast record, so the next assertion cannot pass on the first toast.
        ShadowToast.reset();
        // "closed" is not a text in the modes list, so the document is refused even though the
        // type is known.
        assertTrue(WriterActivityTest.startWriter(writerFor(document("Wifi", "closed"))).get().isFinishing());
        assertEquals(context.getString(R.string.notvalid), ShadowToast.getTextOfLatestToast());
    }
}

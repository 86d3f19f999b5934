/*
 * Checks that a profile is exported as a numbered set of PDF417 images that ZXing reads back, that
 * it is printed as a PDF, and that the export screen closes when it has no profile. Each barcode
 * starts with two characters for its number and the count, then two session characters shared by
 * the set, then a slice of "50" followed by the Base64 of the profile body after the 8-byte
 * header. PageCountingPdfDocument replaces PdfDocument so pages can be counted, and laidOutPages
 * runs the print adapter's layout for one paper size.
 */
package com.zebra.stagenownfcutility;

import static com.zebra.stagenownfcutility.MainActivityTest.profile;
import static com.zebra.stagenownfcutility.MainActivityTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.CancellationSignal;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Base64;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PrintActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File root = Environment.getExternalStorageDirectory();

    private PrintActivity startPrint(Intent intent) throws Exception {
        // The export runs through AsyncTask, so the test waits for that work before it checks
        // files or finishing.
        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class, intent).setup().get();
        WriterActivityTest.finishBackgroundWork();
        return activity;
    }

    @Test
    public void exportsOnePdf417PngABarcode() throws Exception {
        // The 452-byte body gives 604 Base64 characters, or 606 with "50". At 256 characters a
        // barcode, as ScanActivityTest slices them, that makes three images: 256, 256 and 94.
        byte[] profile = profile(460);
        File file = write(new File(root, "p.bin"), profile);
        Intent intent = new Intent(context, PrintActivity.class).putExtra("NFCFileName", file.getPath())
                .putExtra("ImageFile", new File(root, "out").getPath()).putExtra("PrintFileName", new File(root, "out.pdf").getPath());
        assertTrue(startPrint(intent).isFinishing());

        String encoded = "50" + Base64.encodeToString(Arrays.copyOfRange(profile, 8, profile.length), Base64.NO_WRAP);
        StringBuilder joined = new StringBuilder();
        String session = null;
        for (int n = 1; n <= 3; n++) {
            // The images are named from the ImageFile extra followed by " (n).png", counting from
            // 1.
            BufferedImageLuminanceSource png = new BufferedImageLuminanceSource(ImageIO.read(new File(root, "out (" + n + ").png")));
            String text = new PDF417Reader().decode(new BinaryBitmap(new HybridBinarizer(png))).getText();
            // The char widens to its code, so the number is the raw character 1, 2 or 3, not a
            // digit.
            assertEquals(n, text.charAt(0));
            assertEquals(3, text.charAt(1));
            if (session == null)
                session = text.substring(2, 4);
            assertEquals(session, text.substring(2, 4));
            joined.append(text.substring(4));
        }
        assertEquals(encoded, joined.toString());
        // Exactly three images: no fourth was written.
        assertFalse(new File(root, "out (4).png").exists());
    }

    @Test
    public void closesWithoutAProfile() throws Exception {
        // With no NFCFileName extra, the screen closes.
        assertTrue(startPrint(new Intent(context, PrintActivity.class).putExtra("ImageFile", new File(root, "out").getPath())).isFinishing());
        // Twenty zero bytes lack the profile header, so this one is refused with the not-valid
        // toast and no image is written.
        File notProfile = write(new File(root, "notes.txt"), new byte[20]);
        Intent intent = new Intent(context, PrintActivity.class).putExtra("NFCFileName", notProfile.getPath())
                .putExtra("ImageFile", new File(root, "out").getPath());
        assertTrue(startPrint(intent).isFinishing());
        assertEquals(context.getString(R.string.notvalid), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(root, "out (1).png").exists());
    }

    /** Robolectric has no PDF engine: this one counts the pages that the app starts, each on a blank canvas. */
    @Implements(PdfDocument.class)
    public static class PageCountingPdfDocument {
        /**
         * Static, so it is reset at the start of the test that reads it.
         */
        static int pagesStarted;

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            pagesStarted++;
            // Page has no public constructor, so it is built by reflection around a blank Canvas;
            // drawing on it succeeds and keeps nothing.
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class, ClassParameter.from(Canvas.class, new Canvas()),
                    ClassParameter.from(PdfDocument.PageInfo.class, info));
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
        }

        @Implementation
        protected void writeTo(OutputStream out) {
        }

        @Implementation
        protected void close() {
        }
    }

    @Test
    @Config(shadows = PageCountingPdfDocument.class)
    public void pdfHasAPageForEachSevenBarcodes() throws Exception {
        PageCountingPdfDocument.pagesStarted = 0;
        // Loads the profile into the shared encoder that BarcodePrintAdapter reads. 1400 bytes
        // leave a 1392-byte body, which becomes 1856 Base64 characters, 1858 with "50", so eight
        // barcodes. At seven a page, that is two pages.
        ApplicationEx.getNfcDataEncoder().loadFromFile(write(new File(root, "p.bin"), profile(1400)).getPath());
        assertTrue(new BarcodePrintAdapter(context).printToPdf(new File(root, "out.pdf").getPath()));
        assertEquals(2, PageCountingPdfDocument.pagesStarted);
    }

    private int laidOutPages(PrintAttributes.MediaSize media) {
        // A 300 dpi resolution and no margins leave the full page size for barcodes.
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(media)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        PrintDocumentInfo[] laidOut = new PrintDocumentInfo[1];
        // There is no old layout and no extras to pass. The callback keeps the document info it is
        // given.
        new BarcodePrintAdapter(context).onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                laidOut[0] = info;
            }
        }, null);
        // If the layout never calls back, this throws a NullPointerException.
        return laidOut[0].getPageCount();
    }

    @Test
    public void layoutCountsSevenBarcodesToAnA4PageAndOneToANarrowCard() throws Exception {
        ApplicationEx.getNfcDataEncoder().loadFromFile(write(new File(root, "p.bin"), profile(1400)).getPath());
        // A4 holds seven of the eight barcodes on its first page, so it needs two pages.
        assertEquals(2, laidOutPages(PrintAttributes.MediaSize.ISO_A4));
        // A 3x5 inch card is 216 points wide, so its barcodes stand in 250-point strips.
        assertEquals(8, laidOutPages(PrintAttributes.MediaSize.NA_INDEX_3X5));
    }
}

/*
 * Turns the encoder's profile bytes into a series of PDF417 barcodes and renders them in one of
 * three ways: through the Android print framework, to a PDF file with fixed pages, or as one PNG
 * per barcode. The constructor strips the 8-byte profile header, Base64-encodes the rest and
 * prefixes "50". Every output path then cuts that string into 256-character chunks and puts a
 * 4-byte header in front of each: barcode number, total count and the two letters this instance
 * picked. For printing, the framework calls onLayout first, which sizes the pages and creates the
 * PDF document. onWrite then draws the requested pages into it through drawPage and writes it out.
 */
package com.zebra.stagenownfcutility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class BarcodePrintAdapter extends PrintDocumentAdapter {
    private NfcDataEncoder encoder = null;
    private Context context = null;
    private String encodedData = null;
    /**
     * barcodeCount, barcodesPerPage, pageCount and the page size are set by onLayout, printToPdf
     * or exportPngs and then read by drawPage and onWrite, so drawPage depends on one of those
     * having run first.
     */
    private int barcodeCount = 0;
    private int barcodesPerPage = 0;
    private int pageCount = 0;
    private int pageHeight = 0;
    private int pageWidth = 0;

    /**
     * Created in onLayout and closed and cleared by onWrite, so every write needs a layout before
     * it.
     */
    private PrintedPdfDocument pdfDocument = null;

    // random uppercase letters tagging this barcode set
    private int headerLetterA = (int) (Math.random() * 26.0) + 65;
    /**
     * Both letters are picked once per adapter, so every barcode from one instance carries the
     * same pair and a new adapter picks a new pair.
     */
    private int headerLetterB = (int) (Math.random() * 26.0) + 65;

    public BarcodePrintAdapter(Context context) {
        // Takes whatever profile the shared encoder holds at this moment; getData must be non-null
        // and at least 8 bytes long, or the array arithmetic below throws.
        encoder = ApplicationEx.getNfcDataEncoder();
        this.context = context;

        // Encode with base64 and pad
        byte[] encBytes = encoder.getData();
        // The first 8 bytes are the reserved word, size word and four fixed bytes that
        // NfcDataEncoder writes; loadBase64 rebuilds them when reading barcode data back, so only
        // what follows is carried.
        byte[] newEncBytes = new byte[encBytes.length - 8];
        System.arraycopy(encBytes, 8, newEncBytes, 0, encBytes.length - 8);
        // The leading "50" is the prefix NfcDataEncoder.loadBase64 checks before decoding.
        encodedData = "50" + Base64.encodeToString(newEncBytes, Base64.NO_WRAP);
    }

    /**
     * Draws the barcodes of 0-based page pageNumber, one slot per barcode; barcode index k =
     * pageNumber * barcodesPerPage + n carries characters k*256 up to (k+1)*256 of encodedData.
     * For example, with a 600-character string, slot 2 of page 0 is barcode 3 of 3 and covers
     * characters 512 to 600.
     */
    private void drawPage(int pageNumber, PdfDocument.Page page) {
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(false);
        paint.setTextSize(10.0f);

        // Draw barcodes
        for (int n = 0; n < barcodesPerPage; n++) {
            ByteArrayOutputStream ms = new ByteArrayOutputStream();
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the number, the count
            // and each letter take exactly one byte.
            ms.write(pageNumber * barcodesPerPage + n + 1);
            ms.write(barcodeCount);
            ms.write(headerLetterA);
            ms.write(headerLetterB);

            int start = (pageNumber * barcodesPerPage + n) * 256;
            int end = start + 256;
            if (end > encodedData.length())
                end = encodedData.length();


            // Slots past the last barcode on the final page stay empty; with 3 barcodes and 7
            // slots per page, slots 3 to 6 are skipped.
            if (start >= encodedData.length())
                continue;

            // build barcode
            String sCode = new String(ms.toByteArray(), StandardCharsets.UTF_8) + encodedData.substring(start, end);

            // The barcode text is the 4 header bytes read back as UTF-8 characters, followed by up
            // to 256 Base64 characters.
            try {
                // Encode current barcode
                MultiFormatWriter writer = new MultiFormatWriter();
                // Pages wider than 250 points stack 250x108 slots down the page, each holding a
                // 216x72 symbol; narrower pages use 108x250 slots and a 72x216 symbol. The 108 and
                // 250 must match the divisors onLayout uses for barcodesPerPage.
                if (pageWidth > 250) {
                    BitMatrix matrix = writer.encode(sCode, BarcodeFormat.PDF_417, 216, 72);
                    Bitmap bmp = new BarcodeEncoder().createBitmap(matrix);

                    // draw barcode
                    Rect src = new Rect(0, 0, bmp.getWidth() - 1, bmp.getHeight() - 1);
                    // drawBitmap scales the source rectangle, taken from the bitmap's origin, into
                    // slot n; the label below is drawn at offset 100 inside the same slot, over
                    // its lower edge.
                    Rect dest = new Rect(0, n * 108, 250, (n * 108) + 108);
                    canvas.drawBitmap(bmp, src, dest, null);

                    // draw title
                    canvas.drawText("Barcode :" + String.valueOf(pageNumber * barcodesPerPage + n + 1) + " / " + barcodeCount, 15, (n * 108) + 100, paint);
                } else {
                    BitMatrix matrix = writer.encode(sCode, BarcodeFormat.PDF_417, 72, 216);
                    Bitmap bmp = new BarcodeEncoder().createBitmap(matrix);

                    // draw barcode
                    Rect src = new Rect(0, 0, bmp.getWidth() - 1, bmp.getHeight() - 1);
                    Rect dest = new Rect(0, n * 250, 108, (n * 250) + 250);
                    canvas.drawBitmap(bmp, src, dest, null);

                    // draw title
                    canvas.drawText("Barcode :" + String.valueOf(pageNumber * barcodesPerPage + n + 1) + " / " + barcodeCount, 15, (n * 250) + 250, paint);
                }

            } catch (WriterException e) {
                // A barcode that fails to encode leaves its slot blank, and drawing goes on with
                // the next slot.
                e.printStackTrace();
            }
        }
    }

    /**
     * Ranges are inclusive and 0-based, the same numbering onWrite gives PageInfo; a page that
     * falls in any one range counts.
     */
    private boolean isPageInRange(PageRange[] pageRanges, int page) {
        for (int i = 0; i < pageRanges.length; i++) {
            if ((page >= pageRanges[i].getStart()) &&
                    (page <= pageRanges[i].getEnd()))
                return true;
        }
        return false;
    }

    /**
     * Writes every barcode to a PDF at fileName on fixed 595x842-point pages with 7 barcodes each,
     * without the print framework. It leaves barcodeCount, barcodesPerPage, pageCount and
     * pageWidth set, and drawPage relies on them. Returns false for a null or empty name or when
     * any step throws.
     */
    public boolean printToPdf(String fileName){
        if (fileName == null || fileName.isEmpty()){
            return false;
        }

        try {
            PdfDocument document = new PdfDocument();

            // Compute barcode count
            barcodeCount = encodedData.length()/256;
            // Rounds the division up: 600 characters make 2 full chunks plus a remainder, so 3
            // barcodes.
            if ((encodedData.length() % 256) != 0)
                barcodeCount++;

            // Compute per page count
            barcodesPerPage = 7;
            // This width makes drawPage use its wide layout; 7 slots of 108 points take 756 of the
            // 842 points of page height.
            pageWidth = 595;
            if (barcodesPerPage == 0){
                Toast.makeText(context, "Page to small to print barcodes", Toast.LENGTH_LONG).show();
                return false;
            }

            // Compute page count
            pageCount = barcodeCount / barcodesPerPage;
            // Rounds up again: 10 barcodes at 7 per page need 2 pages.
            if ((barcodeCount % barcodesPerPage) != 0)
                pageCount++;

            for (int i = 0; i < pageCount; i++) {
                // A4 page size in points
                PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(595, 842, i).create();

                // Start a page
                PdfDocument.Page page = document.startPage(newPage);

                // Draw page content for printing
                drawPage(i, page);

                // Finish the page
                document.finishPage(page);
            }

            // Write it to the requested destination
            FileOutputStream fd = new FileOutputStream(fileName);
            // The finally closes the document and the stream even when writeTo throws; the
            // exception then reaches the outer catch and the method returns false.
            try {
                document.writeTo(fd);
            } finally {
                document.close();
                fd.close();
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Writes barcode k (1-based) to fileName + " (k).png", with the same header and 256-character
     * chunks as drawPage and the wide 216x72 symbol. It stops at the first file that fails and
     * returns false, and PNGs already written stay in place.
     */
    public boolean exportPngs(String fileName){
        if (fileName == null || fileName.isEmpty())
            return  false;


        // Compute barcode count
        barcodeCount = encodedData.length()/256;
        if ((encodedData.length() % 256) != 0)
            barcodeCount++;

        // Loop through all the barcodes
        int n = 0;
        while (n < barcodeCount) {
            ByteArrayOutputStream ms = new ByteArrayOutputStream();
            ms.write(n + 1);
            ms.write(barcodeCount);
            ms.write(headerLetterA);
            ms.write(headerLetterB);

            int start = n * 256;
            int end = start + 256;
            if (end > encodedData.length())
                end = encodedData.length();

            // build barcode
            String sCode = new String(ms.toByteArray(), StandardCharsets.UTF_8) + encodedData.substring(start, end);

            // ++n in the file name both advances the loop and gives the 1-based file number, so
            // chunk n*256 computed above belongs to file n+1: the first pass uses characters 0 to
            // 256 and writes "(1)".
            try {
                // Build new png file
                File newFile = new File(fileName + " (" + ++n + ").png");
                Log.i("NFCWriter-PrintApt", "Creating File :" + newFile.getAbsolutePath());
                // createNewFile leaves an existing file in place, and FileOutputStream below
                // truncates it either way; the two calls after it make the file readable and
                // writable by all users.
                newFile.createNewFile();
                newFile.setReadable(true, false);
                newFile.setWritable(true, false);

                FileOutputStream fd = new FileOutputStream(newFile);

                MultiFormatWriter writer = new MultiFormatWriter();
                BitMatrix matrix = writer.encode(sCode, BarcodeFormat.PDF_417, 216, 72);
                Bitmap bmp = new BarcodeEncoder().createBitmap(matrix);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fd);
                fd.flush();
                fd.close();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Converts the requested media size to points, creates a new PDF document for onWrite to fill,
     * and reports the page count. Cancels the layout when not even one slot fits the page height.
     */
    @Override
    public void onLayout(
            PrintAttributes oldAttributes,
            PrintAttributes newAttributes,
            CancellationSignal cancellationSignal,
            LayoutResultCallback callback,
            Bundle metadata) {
        // Create a new PdfDocument with the requested page attributes
        pdfDocument = new PrintedPdfDocument(context, newAttributes);

        // The integer division runs before the multiplication, so sizes round down to whole
        // inches: 11693 mils gives 11 * 72 = 792 points and 8268 mils gives 8 * 72 = 576.
        pageHeight = newAttributes.getMediaSize().getHeightMils() / 1000 * 72;
        pageWidth = newAttributes.getMediaSize().getWidthMils() / 1000 * 72;

        // Respond to cancellation request
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        // Compute barcode count
        barcodeCount = encodedData.length()/256;
        if ((encodedData.length() % 256) != 0)
            barcodeCount++;

        // Compute per page count
        barcodesPerPage = pageHeight / (pageWidth > 250 ? 108 : 250);
        // Slots are 108 points high on pages wider than 250 points and 250 points otherwise, as in
        // drawPage, so a 792-point page holds 7; a page shorter than one slot gets 0 and the
        // layout is cancelled.
        if (barcodesPerPage == 0){
            Toast.makeText(context, "Page to small to print barcodes", Toast.LENGTH_LONG).show();
            callback.onLayoutCancelled();
            return;
        }

        // Compute page count
        pageCount = barcodeCount / barcodesPerPage;
        if ((barcodeCount % barcodesPerPage) != 0)
                pageCount++;

        PrintDocumentInfo info = new PrintDocumentInfo.Builder("print_output.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pageCount)
                .build();

        // The true flag reports the content as changed on every layout.
        callback.onLayoutFinished(info, true);
    }

    /**
     * Draws only the requested pages into the document from onLayout. Each page keeps its index in
     * the whole document, so drawPage picks the right barcodes. The PDF is then written to the
     * destination. The document is closed and cleared on cancellation, on write failure and on
     * success, so another write needs a new onLayout.
     */
    @Override
    public void onWrite(
            final PageRange[] pageRanges,
            final ParcelFileDescriptor destination,
            final CancellationSignal cancellationSignal,
            final WriteResultCallback callback) {

        for (int i = 0; i < pageCount; i++) {
            if (isPageInRange(pageRanges, i))
            {
                PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i).create();
                if (newPage == null) {
                    cancellationSignal.cancel();
                    return;
                }

                // Create a page
                PdfDocument.Page page = pdfDocument.startPage(newPage);

                // Check for cancellation
                if (cancellationSignal.isCanceled()) {
                    // Cancellation is checked only after a page has been started, so a cancel
                    // between pages is noticed at the next requested page.
                    callback.onWriteCancelled();
                    pdfDocument.close();
                    pdfDocument = null;
                    return;
                }

                // Draw page content for printing
                drawPage(i, page);

                // Rendering is complete, so page can be finalized.
                pdfDocument.finishPage(page);
            }

        }

        // Write PDF document to file
        try {
            pdfDocument.writeTo(new FileOutputStream(
                    destination.getFileDescriptor()));
        } catch (Exception e) {
            callback.onWriteFailed(e.toString());
            return;
        } finally {
            pdfDocument.close();
            pdfDocument = null;
        }

        // Reports the requested ranges as written.
        callback.onWriteFinished(pageRanges);
    }
}

/*
 * Encodes provisioning XML into a compact binary profile and keeps that profile for printing as
 * barcodes. loadDsdFiles first reads schema (.dsd) files: for each service they give the nested
 * characteristics, each parameter's numeric code, byte sizes and encoding method, and named value
 * lists. buildFromXml then walks a provisioning document and writes, for each top-level
 * characteristic, a schema checksum, a version and the encoded parameters. loadFromFile and
 * loadBase64 instead fill the same data field from saved bytes or from barcode text, and getData
 * hands it to BarcodePrintAdapter. buildFromXml finds no service unless loadDsdFiles has filled
 * dsdFiles first.
 */
package com.zebra.stagenownfcutility;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NfcDataEncoder {
    /**
     * Schemas keyed by file name without the .dsd suffix; buildFromXml matches a characteristic's
     * type attribute against these keys.
     */
    private LinkedHashMap<String, ProfileData> dsdFiles = new LinkedHashMap<String, ProfileData>();


    private void writeByte(ByteArrayOutputStream os, byte b) {
        os.write(b);
    }

    /**
     * Little-endian: 0x1234 is written as 34 then 12, and bits above 16 are dropped.
     */
    private void writeShort(ByteArrayOutputStream os, int b) {
        writeByte(os, (byte) (b & 0xFF));
        writeByte(os, (byte) (b >> 8 & 0xFF));
    }

    /**
     * Also little-endian, low 16 bits first: 0x01020304 becomes 04 03 02 01.
     */
    private void writeInt(ByteArrayOutputStream os, int b) {
        writeShort(os, b & 0xFFFF);
        writeShort(os, b >> 16 & 0xFFFF);
    }

    /**
     * UTF-8 bytes followed by a single 0 terminator, with no length prefix.
     */
    private void writeString(ByteArrayOutputStream os, String s) throws UnsupportedEncodingException {
        byte[] chars = s.getBytes("UTF-8");
        for (int n = 0; n < chars.length; n++)
            writeByte(os, chars[n]);
        writeByte(os, (byte) 0);
    }

    /**
     * Encodes one characteristic, starting with the parser on its start tag and consuming events
     * up to its matching end tag. It recurses for nested characteristics against section's
     * children, so each level sees only its own end tag. Returns false, possibly with partial
     * output already in os, when the document ends first, a characteristic or parm is missing from
     * the schema, or an integer value can't be encoded.
     */
    private boolean encodeCharacteristic(ProfileData dsdFile, ProfileData.ConfigSection section, XmlPullParser parser, ByteArrayOutputStream os) throws IOException, XmlPullParserException {
        if (dsdFile == null)
            return false;

        // write DSD CRC and version (top-level section only)
        if (section.parent == null) {
            // Identifies the schema by the CRC of its short name, as computed in loadDsdFiles.
            writeShort(os, dsdFile.crc);

            // write version
            String sVer = parser.getAttributeValue(null, "version");
            if (sVer == null)
                sVer = dsdFile.version;
            // A version attribute on the provisioning element overrides the schema's own. "10.3"
            // is written as bytes 10 and 3, a missing minor part writes 0, and a non-numeric part
            // makes parseInt throw.
            String[] verItems = sVer.split("\\.");
            int intVersion = 0;
            int intSubVersion = 0;
            if (verItems.length >= 1 && verItems[0] != null)
                intVersion = Integer.parseInt(verItems[0]);
            if (verItems.length >= 2 && verItems[1] != null)
                intSubVersion = Integer.parseInt(verItems[1]);
            writeByte(os, (byte) intVersion);
            writeByte(os, (byte) intSubVersion);
        }

        //write data
        while (true) {
            int evt = parser.next();
            if (evt == XmlPullParser.END_DOCUMENT)
                return false;

            // check for the end of the characteristic
            if (evt == XmlPullParser.END_TAG && parser.getName().equals("characteristic"))
                break;

            if (evt == XmlPullParser.START_TAG && parser.getName().equals("characteristic")) {
                // get the name of the subsection
                String sSubName = parser.getAttributeValue(null, "type");

                // find the subsection
                ProfileData.ConfigSection subSection = section.children.get(sSubName);
                // A nested type that the schema lacks stops the whole encoding.
                if (subSection == null) {
                    Log.e("NFCWriter-NFCData", "Characteristic '" + sSubName + "' does not exist");
                    return false;
                }

                // this will write the subsection
                if (!encodeCharacteristic(dsdFile, subSection, parser, os))
                    return false;
            }

            if (evt == XmlPullParser.START_TAG && parser.getName().equals("parm")) {
                String sParmName = parser.getAttributeValue(null, "name");
                String sParmValue = parser.getAttributeValue(null, "value");

                // get setting
                ProfileData.Setting setting = section.settings.get(sParmName);
                // The parm must be declared in this section, but its encoding details come from
                // the schema-wide items map, which is keyed by name alone.
                ProfileData.ConfigItem item = dsdFile.items.get(sParmName);
                if (setting == null || item == null) {
                    Log.e("NFCWriter-NFCData", "Parm '" + sParmName + "' does not exist");
                    return false;
                }

                // read encoding info
                int intCodeSize = item.codeSize;
                int intParmValue = item.code;
                int intDataSize = item.dataSize;
                String sMethod = item.method;

                // write parmcode
                while (intCodeSize-- != 0) {
                    writeByte(os, (byte) (intParmValue & 0xFF));
                    intParmValue >>= 8;
                }

                // encode the value
                if (sMethod.equals("string"))
                    writeString(os, sParmValue);
                else if (sMethod.equals("integer")) {
                    // check for a non-numeric value
                    boolean bToStr = false;
                    // Any non-digit, a minus sign included, sends the value through the list
                    // lookup; an empty value passes this check and then makes Integer.valueOf
                    // throw.
                    for (char c : sParmValue.toCharArray())
                        if (!Character.isDigit(c)) {
                            bToStr = true;
                            break;
                        }

                    // map text to its code
                    if (bToStr) {
                        // Text values are translated through the list named by the setting's
                        // encoderef: the item whose text matches supplies its code, so an item
                        // with text "On" and code "1" turns "On" into 1. If any step fails, bToStr
                        // stays true.
                        if (setting.encodeRef == null)
                            bToStr = true;
                        else {
                            HashMap<String, ProfileData.Parameter> params = dsdFile.groups.get(setting.encodeRef);
                            if (params == null)
                                bToStr = true;
                            else {
                                ProfileData.Parameter param = params.get(sParmValue);
                                if (param == null)
                                    bToStr = true;
                                else {
                                    sParmValue = param.code;
                                    bToStr = false;
                                }
                            }
                        }
                    }

                    // write value
                    if (!bToStr) {
                        // The value goes out in dataSize bytes, low byte first, so 300 with
                        // dataSize 2 gives 2C 01; a schema entry without datasize means 0 bytes
                        // and no value.
                        intParmValue = Integer.valueOf(sParmValue);
                        while (intDataSize-- != 0) {
                            writeByte(os, (byte) (intParmValue & 0xFF));
                            intParmValue >>= 8;
                        }
                    } else {
                        Log.e("NFCWriter-NFCData", "Cant encode '" + sParmValue + "'");
                        return false;
                    }
                } else if (sMethod.equals("boolean")) {
                    // Only "1" or "true" in any letter case gives 1; every other value, "yes"
                    // included, gives 0.
                    if (sParmValue.equals("1") || sParmValue.toLowerCase().equals("true"))
                        writeByte(os, (byte) 1);
                    else
                        writeByte(os, (byte) 0);
                } else if (sMethod.equals("binary")) {
                    // Binary values are the text's UTF-8 bytes after a 4-byte little-endian
                    // length. A method other than string, integer, boolean or binary writes the
                    // parm code with no value.
                    byte[] chars = sParmValue.getBytes("UTF-8");
                    writeInt(os, chars.length);
                    for (int n = 0; n < chars.length; n++)
                        writeByte(os, chars[n]);
                }
            }
        }

        // Reached only at this characteristic's own end tag.
        return true;
    }

    /**
     * Bitwise CRC-16 over the bytes, starting from 0: the CRC shifts right and is XORed with the
     * reflected polynomial 0xA001 each time a 1 bit drops out.
     */
    private int computeCrc(byte[] buffer){
        int crc = 0x0000;
        int polynome = 0xA001;
        for (int i = 0; i < buffer.length; ++i)
        {
            crc ^= buffer[i];
            for (int j = 0; j < 8; ++j)
            {
                boolean bit = ((crc & 0x01) == 1);
                crc >>= 1;
                if (bit) crc ^= polynome;
            }
        }
        return crc;
    }


    /**
     * Rebuilds dsdFiles from the first source that exists: the stagenow/dsd folder on external
     * storage, then the system folder, then the app's dsd assets. Returns false on the first read
     * or parse error, and dsdFiles keeps the schemas read so far, the failing one included.
     */
    public synchronized boolean loadDsdFiles(Context context){
        dsdFiles.clear();

        // First check for the external dsd folder
        File f = new File(Environment.getExternalStorageDirectory(), "stagenow/dsd");
        // fromAssets stays false when a folder is found, and that folder, held in f, is the one
        // listed and read.
        boolean fromAssets = !f.exists();

        // Else check for the system dsd folder
        if (fromAssets){
            f = new File("/system/etc/mx/cspmgr/dsd");
            fromAssets = !f.exists();
        }

        // Build filter
        FilenameFilter fileFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (new File(dir, name).isDirectory())
                    return false;
                if (!name.toLowerCase().endsWith(".dsd"))
                    return false;

                return true;
            }
        };

        InputStream is = null;
        try {
            String[] files;

            // Get files (assets or file system)
            if (fromAssets)
                files = context.getAssets().list("dsd");
            else
                files = f.list(fileFilter);


            // Build parser
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            for(String filename: files) {
                // Asset names are not filtered by fileFilter, so the same suffix rule applies here.
                if (!filename.toLowerCase().endsWith(".dsd"))
                    continue;
                // The short name is the file name up to its last ".dsd", matched without regard to
                // case, so "Abc.DSD" becomes "Abc"; a later file with the same short name replaces
                // the earlier schema.
                String sShortName = filename.substring(0, filename.toLowerCase().lastIndexOf(".dsd"));
                ProfileData dsdFile = new ProfileData();
                ProfileData.ConfigSection section = dsdFile.root;
                // The schema is registered before it is parsed, so one that fails partway stays in
                // the map; its checksum below covers the short name's bytes in the default
                // charset, not the file contents.
                dsdFiles.put(sShortName, dsdFile);

                // compute CRC
                dsdFile.crc = computeCrc(sShortName.getBytes());

                // create parser
                XmlPullParser parser = parserFactory.newPullParser();

                // create input stream
                is = null;
                if (fromAssets)
                    is = context.getAssets().open("dsd/" + filename);
                else
                    is = new FileInputStream(new File(f, filename));


                parser.setInput(is, null);

                // Process DSD file
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (parser.getName().equals("wap-semanticsdoc"))
                            dsdFile.version =  parser.getAttributeValue(null, "version");


                        if (parser.getName().equals("encode")){
                            ProfileData.ConfigItem item = new ProfileData.ConfigItem();
                            item.name = parser.getAttributeValue(null, "name");
                            // A missing code or codesize makes Integer.valueOf throw and aborts
                            // the whole load; a missing datasize means 0.
                            item.code = Integer.valueOf(parser.getAttributeValue(null, "code"));
                            item.codeSize = Integer.valueOf(parser.getAttributeValue(null, "codesize"));
                            item.dataSize = parser.getAttributeValue(null, "datasize") == null ? 0 : Integer.valueOf(parser.getAttributeValue(null, "datasize"));
                            item.method = parser.getAttributeValue(null, "method");

                            dsdFile.items.put(item.name, item);
                        }

                        // Reads the whole list in place, from its start tag to its end tag,
                        // storing each item's code under its text, so a repeated text keeps the
                        // last code. The outer loop then resumes from the list's end tag.
                        if (parser.getName().equals("list")){
                            HashMap<String, ProfileData.Parameter> params = new HashMap<String, ProfileData.Parameter>();
                            dsdFile.groups.put(parser.getAttributeValue(null, "name"), params);
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")){
                                    ProfileData.Parameter param = new ProfileData.Parameter();
                                    param.code = parser.getAttributeValue(null, "code");
                                    param.text = parser.getAttributeValue(null, "text");

                                    params.put(param.text, param);
                                }

                                if (eventType == XmlPullParser.END_TAG && parser.getName().equals("list"))
                                    break;

                                eventType = parser.next();
                            }
                        }

                        // Characteristics form a tree: the new section hangs under the current
                        // one, or becomes root when there is no current section, and stays current
                        // until its end tag moves section back to its parent.
                        if (parser.getName().equals("characteristic")){
                            ProfileData.ConfigSection newSection = new ProfileData.ConfigSection();
                            newSection.name = parser.getAttributeValue(null, "type");
                            newSection.parent = section;
                            if (section == null)
                                dsdFile.root = newSection;
                            else
                                section.children.put(newSection.name, newSection);
                            section = newSection;
                        }

                        // A setting records only a name and an optional list reference and
                        // attaches to the current section; encodeCharacteristic requires it before
                        // encoding a parm.
                        if (parser.getName().equals("parm")){
                            ProfileData.Setting setting = new ProfileData.Setting();
                            setting.name = parser.getAttributeValue(null, "name");
                            setting.encodeRef = parser.getAttributeValue(null, "encoderef");

                            section.settings.put(setting.name, setting);
                        }
                    }

                    // go back when sub section end
                    if (eventType == XmlPullParser.END_TAG && parser.getName().equals("characteristic"))
                        section = section.parent;

                    eventType = parser.next();
                }

                // Each stream is closed once its file is parsed; on an exception the catch closes
                // the one still open.
                is.close();
            }
        }catch(Exception e) {
            e.printStackTrace();
            try {
                if (is != null)
                    is.close();
            } catch (IOException closeError) {
            }
            return false;
        }

        return true;
    }

    // Encoded profile bytes
    private byte[] data = null;

    // Load raw barcode bytes from a file
    public boolean loadFromFile(String inputPath) {
        // Loads saved profile bytes as they are, with no header check.
        File f = new File(inputPath);
        try {
            // The array is sized from the file length before the file is opened, so a missing file
            // leaves data as an empty array and the method returns false.
            data = new byte[(int) f.length()];
            FileInputStream fis = new FileInputStream(f);
            fis.read(data);
            fis.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Load from raw barcode bytes
    public boolean loadBase64(byte[] buffer) {
        // The buffer must start with the ASCII characters "50", the prefix BarcodePrintAdapter
        // puts before the Base64 text; a buffer shorter than two bytes throws here, outside the
        // try.
        if (buffer[0] != 0x35 || buffer[1] != 0x30)
            return false;

        try {
            // Decoding starts after the prefix; invalid Base64 throws IllegalArgumentException,
            // which the catch turns into false.
            byte[] newBuffer = Base64.decode(buffer, 2, buffer.length - 2, Base64.DEFAULT);

            // Rebuilds the same 8-byte header that buildFromXml writes and BarcodePrintAdapter
            // strips, then appends the decoded payload.
            ByteArrayOutputStream ms = new ByteArrayOutputStream();
            writeShort(ms, 2048);//reserved
            writeShort(ms, 0);//version
            writeByte(ms, (byte) 0x0b);
            writeByte(ms, (byte) 0x0c);
            writeByte(ms, (byte) 0x0d);
            writeByte(ms, (byte) 0x0e);
            ms.write(newBuffer);
            ms.flush();
            ms.close();

            data = ms.toByteArray();

            // rebuild profile size
            data[2] = (byte) (data.length >> 8 & 0xFF);
            data[3] = (byte) (data.length & 0xFF);
            return true;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Returns the stored array itself; it is null until a load or build method has set it.
     */
    public byte[] getData() {
        return data;
    }

    // Build profile from a provisioning XML file
    public synchronized boolean buildFromXml(String inputPath) {
        // Needs loadDsdFiles to have run; on any failure data keeps its previous contents, because
        // it is replaced only at the end.
        File f = new File(inputPath);
        if (!f.exists() || !f.canRead())
            return false;

        // Build base profile
        ByteArrayOutputStream ms = new ByteArrayOutputStream();
        writeShort(ms, 2048);//reserved
        writeShort(ms, 0);//version
        writeByte(ms, (byte) 0x0b);
        writeByte(ms, (byte) 0x0c);
        writeByte(ms, (byte) 0x0d);
        writeByte(ms, (byte) 0x0e);
        // This 0 byte follows the 8-byte header; BarcodePrintAdapter strips only 8 bytes, so it
        // leads the barcode payload and comes back through loadBase64.
        writeByte(ms, (byte) 0x00);

        // Parse file
        boolean allEncoded = true;
        FileInputStream is = null;
        try {
            // Build parser
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            is = new FileInputStream(new File(inputPath));

            parser.setInput(is, null);

            // Process provisioning document
            int eventType = parser.getEventType();
            // Only the first wap-provisioningdoc is encoded. The outer loop ends once any service
            // fails.
            while (eventType != XmlPullParser.END_DOCUMENT && allEncoded) {
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("wap-provisioningdoc")) {
                    // Encode each characteristic section
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            // encodeCharacteristic consumes everything up to this characteristic's
                            // end tag, so this loop never sees nested characteristics.
                            if (parser.getName().equals("characteristic")) {
                                // find dsd file
                                ProfileData dsdFile = dsdFiles.get(parser.getAttributeValue(null, "type"));
                                if (dsdFile == null) {
                                    Log.e("NFCWriter-NFCData", "Characteristic '" + parser.getAttributeValue(null, "type") + "' does not exist");
                                    allEncoded = false;
                                    break;
                                } else {
                                    // zero prefix before each service
                                    writeShort(ms, 0);

                                    // encode this service
                                    if (!(allEncoded = encodeCharacteristic(dsdFile, dsdFile.root, parser, ms)))
                                        break;

                                }
                            }
                        }

                        // Stopping at the document's own end tag hands control back to the outer
                        // loop.
                        if (eventType == XmlPullParser.END_TAG && parser.getName().equals("wap-provisioningdoc"))
                            break;

                        eventType = parser.next();
                    }

                }

                eventType = parser.next();
            }

            is.close();

            ms.flush();
            ms.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (is != null)
                    is.close();
            } catch (IOException closeError) {
            }
            return false;
        }

        // Check for error
        if (!allEncoded)
            return false;

        // Update the encoded file
        data = ms.toByteArray();

        // rebuild profile size
        data[2] = (byte) (data.length >> 8 & 0xFF);
        // With the line above, stores the total length in bytes 2 and 3, high byte first, as
        // loadBase64 does.
        data[3] = (byte) (data.length & 0xFF);

        return true;
    }

    // Save to raw barcode bytes
    public boolean saveToFile(String outputPath) {
        // Writes data as it is; if data is null, write throws after the file has been opened, and
        // the method returns false.
        try {
            FileOutputStream fos = new FileOutputStream(outputPath);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

}

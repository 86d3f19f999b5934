package com.zebra.stagenownfcutility;

import android.graphics.Bitmap;

/**
 * Holds the fields for one scan result.
 */
public class ScanResult {
    public String name;
    public String value;
    public Bitmap bitmap = null;
    public String text = "";
    public boolean selected;
    public boolean scanned = false;
}

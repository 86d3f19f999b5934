package com.zebra.stagenownfcutility;

import android.graphics.Bitmap;

/**
 * One entry of the file grid: a folder, or a profile file with its size.
 */
public class ScanResult {
    public String name;
    public String value;
    public Bitmap bitmap = null;
    public String text = "";
    public boolean isDirectory;
    public boolean isXml = false;
}

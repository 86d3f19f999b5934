package com.zebra.stagenownfcutility;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Holds the one NfcDataEncoder that all screens share, with its DSD files loaded at start, and the
 * analytics instance.
 */
public class ApplicationEx extends Application {
    private static NfcDataEncoder nfcDataEncoder = null;
    private static FirebaseAnalytics analytics = null;

    @Override
    public void onCreate() {
        super.onCreate();
        nfcDataEncoder = new NfcDataEncoder();
        // Runs once per process before any activity is created, so every screen shares this one
        // encoder with the DSD files already read.
        nfcDataEncoder.loadDsdFiles(this);
        analytics = FirebaseAnalytics.getInstance(this);
    }

    public static NfcDataEncoder getNfcDataEncoder() {
        return nfcDataEncoder;
    }

    public static FirebaseAnalytics getAnalytics() {
        return analytics;
    }
}

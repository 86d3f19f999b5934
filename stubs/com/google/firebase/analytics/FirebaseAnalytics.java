/*
 * Stand-in for Firebase Analytics, a reporting service these machines cannot reach. It holds only
 * the members the app calls, and reports nothing.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Empty here; Firebase records screens.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
    }
}

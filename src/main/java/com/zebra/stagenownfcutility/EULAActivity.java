/*
 * Inflates the licence agreement layout; onBackButton takes a View so it can serve as a click
 * handler, and runs the normal back action.
 */
package com.zebra.stagenownfcutility;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Shows the end user licence agreement.
 */
public class EULAActivity extends AppCompatActivity {

    public void onBackButton(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);
    }
}

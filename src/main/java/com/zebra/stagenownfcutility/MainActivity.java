/*
 * Browses external storage as a grid of folders and profile .bin files, starting at the storage
 * root and tracking the shown folder in currentPath. loadFiles rebuilds the entries list that the
 * FileListAdapter displays, and it runs again on resume, on folder taps, on back navigation and on
 * pull-to-refresh. Tapping a file, or choosing the write option after a long press, hands its full
 * path to WriterActivity. A barcode broadcast received while the screen is resumed opens
 * ScanActivity with the scanned bytes and currentPath. The BackwardCompat and WriteAppStart
 * preferences are written from the popup menu and from intent extras.
 */
package com.zebra.stagenownfcutility;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * rootPath ends in a slash, and currentPath keeps that trailing slash after every change, so
     * names can be appended directly and onBackPressed can test for the root with equals.
     */
    private String rootPath = Environment.getExternalStorageDirectory().getPath() + "/";
    private String currentPath = rootPath;
    private ArrayList<ScanResult> entries = null;
    private FileListAdapter entryAdapter = null;
    private GridView fileGrid = null;
    private Context context = null;
    private ImageView backIcon;
    private TextView pathView = null;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set by the first back press at the root, so that a second press exits; stepping up out of a
     * subfolder clears it again.
     */
    private Boolean exitPending = false;
    @SuppressLint("NewApi")
    private void requestMissingPermissions() {
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = pinfo.requestedPermissions;
            List<String> missing = new ArrayList<>();
            if (permissions != null) {
                for (int i = 0; i < permissions.length; i++) {
                    if (checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_DENIED) {
                        missing.add(permissions[i]);
                    }
                }
                if (missing.size() == 0)
                    return;
                requestPermissions(missing.toArray(new String[missing.size()]), 1);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

    }


    // Check for notification from Datawedge
    private BroadcastReceiver dataWedgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("NFCWriter-MainActivity", "Datawedge input -> Starting Barcode Capture");
            // The scanned text is turned into bytes with the platform default charset;
            // ScanActivity reads the first four of them as a header.
            byte[] barcode = intent.getStringExtra("com.symbol.datawedge.data_string").getBytes();
            Intent i = new Intent(context, ScanActivity.class);
            i.putExtra("Barcode", barcode);
            // Passing currentPath tells ScanActivity which folder to save the assembled profile
            // into.
            i.putExtra("Path", currentPath);
            startActivity(i);
            MainActivity.this.overridePendingTransition(0, 0);

        }
    };

    /**
     * Inflates the menu again on every open, so the check mark on item 0 is reloaded from the
     * BackwardCompat preference (default true) each time.
     */
    public void displayMenu(View v) {
        PopupMenu popup = new PopupMenu(MainActivity.this, v);
        // Here we explicitly set up click listener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.EULA:

                        Intent eulaIntent = new Intent(getApplicationContext(), EULAActivity.class);
                        startActivity(eulaIntent);
                        break;
                    case R.id.about:
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        LayoutInflater inflater = getLayoutInflater();
                        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.version_layout, null);
                        final ImageView info = dialogView.findViewById(R.id.aboutLogo);
                        info.setImageResource(R.mipmap.ic_launcher);
                        final TextView version = dialogView.findViewById(R.id.version);
                        version.setText(getVersionName());
                        builder.setView(dialogView);
                        final AlertDialog d = builder.create();
                        TextView btnOK = dialogView.findViewById(R.id.btnOK);
                        btnOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                d.cancel();
                            }
                        });
                        d.show();
                        break;
                    case R.id.backwards:
                        SharedPreferences pref = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = pref.edit();
                        // Stores the inverse of the current check mark without toggling the mark
                        // itself; the next displayMenu call rereads it from the preference.
                        edit.putBoolean("BackwardCompat",!item.isChecked());
                        edit.apply();
                        return false;
                    default:
                        return false;
                }

                MainActivity.this.overridePendingTransition(0, 0);
                return false;
            }
        });

        MenuInflater inflater = getMenuInflater();
        Menu m = popup.getMenu();
        inflater.inflate(R.menu.menu, m);
        SharedPreferences pref = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        MenuItem menuItem = m.getItem(0);
        menuItem.setChecked(pref.getBoolean("BackwardCompat", true));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // Hides backwards menu for Android N and above
            m.removeItem(R.id.backwards);
        }
        popup.show();
    }
    /**
     * Returns the manifest versionName, or an empty string when the package lookup fails.
     */
    public String getVersionName()  {
        String name="";

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            name = info.versionName;

        } catch (PackageManager.NameNotFoundException e1) {
            Log.d("NFCWriter-MainActivity",e1.getMessage());
        }
        return name;
    }

    /**
     * Lists currentPath into entries and refreshes the grid. It returns false without touching the
     * list, icon or path label when the folder does not exist. An exception while probing one file
     * drops only that entry.
     */
    private boolean loadFiles() {
        File f = new File(currentPath);

        String[] files;
        if (!f.exists())
            return false;

        // Resets the icon that onBackPressed may have switched to the close icon.
        backIcon.setImageResource(R.drawable.arrow_left);
        pathView.setText(currentPath);

        // Every subdirectory passes, hidden ones included; other names pass only if they end in
        // .bin in any case and the file is visible and readable.
        files = f.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                File file = new File(dir, name);
                if (file.isDirectory()) {
                    return true;
                } else if (name.toLowerCase().endsWith(".bin")){
                    return ((file.isFile() || file.isDirectory()) && !file.isHidden() && file.canRead());
                } else {
                    return false;
                }
            }
        });

        // Cleared in place because the adapter was built on this same list.
        entries.clear();
        if (files != null) {

            for (int i = 0; i < files.length; i++) {
                try {
                    ScanResult entry = new ScanResult();
                    entry.name = files[i];
                    entry.value = files[i];
                    File file = new File(f, files[i]);
                    if (file.isDirectory()) {
                        entry.isDirectory = true;
                    }
                    if (!file.isDirectory() && entry.name.toLowerCase().endsWith(".bin")) {
                        // Bytes 4 to 7 of the file must equal 11, 12, 13, 14 or the file is left
                        // out. A file shorter than 8 bytes leaves zeros in magic, so it fails the
                        // check as well.
                        InputStream instr = new FileInputStream(file);
                        byte[] magic = new byte[4];
                        instr.skip(4);
                        instr.read(magic, 0, 4);
                        instr.close();

                        if (magic[0] == 11 && magic[1] == 12 && magic[2] == 13 && magic[3] == 14) {
                            // value drops the extension, e.g. Profile.BIN becomes Profile, and
                            // text shows the file size formatted for the locale.
                            entry.value = entry.name.substring(0, entry.name.toLowerCase().lastIndexOf(".bin"));
                            entry.text = Formatter.formatFileSize(this, file.length());
                        } else
                            continue;
                    }
                    if (!file.isDirectory() && entry.name.toLowerCase().endsWith(".xml")) {
                        BufferedReader reader = new BufferedReader(new FileReader(file));

                        // Read file line by line until we read the opening wap-provisioningdoc tag
                        String line = null;
                        do {
                            line = reader.readLine();
                        } while (line != null && !line.contains("<wap-provisioningdoc"));
                        reader.close();

                        if (line == null)
                            continue;
                        entry.value = entry.name.substring(0, entry.name.toLowerCase().lastIndexOf(".xml"));
                        entry.text = Formatter.formatFileSize(this, file.length());
                        entry.isXml = true;
                    }


                    entries.add(entry);
                } catch (Exception e) {
                }
            }

        }

        entryAdapter.notifyDataSetChanged();
        entryAdapter.sort(entryOrder);

        return true;
    }

    // Directories first, then by name
    private final Comparator<ScanResult> entryOrder = new Comparator<ScanResult>() {

        // String.compareTo is case-sensitive, so inside each group capitalised names come first,
        // e.g. Zeta sorts before alpha.
        public int compare(ScanResult entry1, ScanResult entry2) {

            if ((entry1.isDirectory && entry2.isDirectory) || (!entry1.isDirectory && !entry2.isDirectory)) {
                return entry1.name.compareTo(entry2.name);
            }
            if (entry1.isDirectory)
                return -1;
            return 1;
        }
    };
    public void onBackButton(View view) {
        onBackPressed();
    }
    @Override
    public void onBackPressed() {

        // At the root back needs two presses: the first shows a toast and swaps in the close icon,
        // the second finishes the activity.
        if (currentPath.equals(rootPath)) {
            if (exitPending) {
                super.onBackPressed();
                finish();
                MainActivity.this.overridePendingTransition(0, 0);
            } else {
                Toast.makeText(this, R.string.backexit, Toast.LENGTH_SHORT).show();
                exitPending = true;
                backIcon.setImageResource(R.drawable.ic_close);

            }

        } else {
            exitPending=false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The two cuts remove the trailing slash and then the last folder name, e.g.
                    // /storage/emulated/0/Download/ becomes /storage/emulated/0, which then gets
                    // its slash back.
                    currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
                    currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
                    currentPath += "/";
                    loadFiles();
                }
            });
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            requestMissingPermissions();

        // The launch intent goes through onNewIntent so its preference extras are stored the same
        // way as those of later intents.
        onNewIntent(getIntent());
        context = this;
        fileGrid = findViewById(R.id.fileview);
        pathView = findViewById(R.id.path);
        entries = new ArrayList<>();
        entryAdapter = new FileListAdapter(this, entries);
        fileGrid.setAdapter(entryAdapter);
        backIcon =findViewById(R.id.backicon);
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);

        fileGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A folder tap extends currentPath with the name and a slash and reloads; a file
                // tap opens WriterActivity with the full file path.
                ScanResult result = (ScanResult) fileGrid.getItemAtPosition(position);
                if (result.isDirectory) {
                    currentPath += result.name + "/";
                    loadFiles();
                } else {
                    Intent i = new Intent(getApplicationContext(), WriterActivity.class);
                    i.putExtra("NFCFileName", currentPath +result.name);
                    startActivity(i);
                    MainActivity.this.overridePendingTransition(0, 0);

                }
            }
        });

        fileGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long l) {

                final ScanResult result = (ScanResult) fileGrid.getItemAtPosition(i);
                // Folders consume the long press without showing a menu.
                if (result.isDirectory) {
                    return true;
                } else {
                    PopupMenu popupMenu = new PopupMenu(context, view);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // Any item here starts the same WriterActivity as a plain tap on the
                            // file.
                            Intent intent = new Intent(getApplicationContext(), WriterActivity.class);
                            intent.putExtra("NFCFileName", currentPath +result.name);
                            startActivity(intent);
                            MainActivity.this.overridePendingTransition(0, 0);
                            return true;
                        }
                    });

                    Menu menu = popupMenu.getMenu();
                    // The write option is added only when the device has NFC and it is switched
                    // on; otherwise the popup has no items.
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC) && NfcAdapter.getDefaultAdapter(getApplicationContext()).isEnabled()) {
                        menu.add(0, R.string.writenfc, 0, R.string.writenfc);
                    }
                    popupMenu.show();
                    return true;
                }
            }


        });

        // Restores the folder saved by onSaveInstanceState, which onResume then lists.
        if (savedInstanceState != null)
            onRestoreInstanceState(savedInstanceState);

        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Rescans the current folder, then stops the refresh spinner.
                        loadFiles();
                        swipeRefresh.setRefreshing(false);
                    }
                }
        );
        // Analytics may be absent, so the screen is only logged when ApplicationEx returns an
        // instance.
        FirebaseAnalytics fa = ApplicationEx.getAnalytics();
        if (fa != null) {
            fa.setCurrentScreen(this, null, null);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Zero animations keep leaving this screen free of a transition, like the other screen
        // changes here.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);


        // Only the WriteAppStart and BackwardCompat extras are copied into Preferences as
        // booleans. Other keys are ignored, and an intent without extras changes nothing.
        if (i == null)
            return;
        Bundle extras = i.getExtras();
        if (extras == null)
            return;
        SharedPreferences pref = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();

        for (String key : extras.keySet()) {
            if (key.equals("WriteAppStart"))
                edit.putBoolean("WriteAppStart", extras.getBoolean("WriteAppStart"));
            if (key.equals("BackwardCompat"))
                edit.putBoolean("BackwardCompat", extras.getBoolean("BackwardCompat"));
        }
        edit.apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so barcodes are handled only while this screen
        // is in front; once ScanActivity is open its own receiver takes the later scans.
        unregisterReceiver(dataWedgeReceiver);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentPath = savedInstanceState.getString("path");
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zebra.stagenownfcutility.BARCODE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        registerReceiver(dataWedgeReceiver, filter);

        // Reloading on every resume picks up files saved by ScanActivity while this screen was in
        // the background.
        loadFiles();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", currentPath);
    }

}

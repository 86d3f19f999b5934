/*
 * Runs the file browser screen under Robolectric against files written into the emulated external
 * storage root. It checks the grid, folder navigation, pull-to-refresh, the back icon, opening a
 * profile in the writer by tap or long press, the menu's about dialog and licence screen, and how
 * launch extras are stored. Helpers write files, build a profile whose 8-byte header carries its
 * length, read the text a grid cell would show and find views by text. The encoder, print, scan
 * and writer tests reuse write and profile. Each test launches through the package's launcher
 * intent, so the manifest entry is checked too.
 */
package com.zebra.stagenownfcutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Creates missing parent folders first and replaces any existing content. Returns the same
     * file so a caller can write and keep the path in one expression.
     */
    static File write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** A profile as the encoder makes it: its 8-byte header with the size, then the body. */
    static byte[] profile(int length) {
        // length must be at least 8, or the header copy below throws. Body bytes wrap as bytes: i
        // = 8 gives 57, and i = 40 gives 281, stored as 25.
        byte[] data = new byte[length];
        for (int i = 8; i < length; i++)
            data[i] = (byte) (i * 7 + 1);
        // Bytes 2 and 3 hold the total length with the high byte first, so 100 gives 0x00, 0x64
        // and 460 gives 0x01, 0xCC. Only the low 16 bits of length fit.
        byte[] header = {0x00, 0x08, (byte) (length >> 8), (byte) length, 0x0b, 0x0c, 0x0d, 0x0e};
        // The loop started at 8, so the header overwrites only zeros.
        System.arraycopy(header, 0, data, 0, 8);
        return data;
    }

    static String shownText(GridView grid, int position, int viewId) {
        // Asks the adapter for a fresh cell with no view to reuse, so the text is what the adapter
        // binds for that position, whether or not the cell is on screen.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(viewId)).getText().toString();
    }

    /** Starts the activity that the manifest names for the launcher, as the home screen does. */
    static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails if the manifest's launcher entry names any class but MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start and resume, so the grid is filled before the test reads it.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void launcherListsFoldersAndValidProfilesWithTheirSize() throws IOException {
        // other.bin is as long as valid.bin but all zeros, so its header does not match and it
        // must not be listed.
        File root = Environment.getExternalStorageDirectory();
        new File(root, "profiles").mkdirs();
        File valid = write(new File(root, "valid.bin"), profile(100));
        write(new File(root, "other.bin"), new byte[100]);

        MainActivity activity = launch();

        GridView grid = activity.findViewById(R.id.fileview);
        // Two entries: the folder, listed first, and the one valid profile.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("profiles", shownText(grid, 0, R.id.filename));
        assertEquals("valid.bin", shownText(grid, 1, R.id.filename));
        // The size is compared with Formatter's text for the file's real length, so the test does
        // not depend on locale wording.
        assertEquals(Formatter.formatFileSize(activity, valid.length()), shownText(grid, 1, R.id.description));
    }

    static View viewWithText(Activity activity, CharSequence text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, flags);
        // Only the first match is returned, or null when nothing in the window has that text or
        // description.
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void browsingOpensFoldersGoesBackAndRefreshes() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "site/store").mkdirs();
        MainActivity activity = launch();
        GridView grid = activity.findViewById(R.id.fileview);
        TextView path = activity.findViewById(R.id.path);
        ImageView back = activity.findViewById(R.id.backicon);

        // Position 0 is the only entry, the folder "site". The path text ends with a slash.
        grid.performItemClick(null, 0, 0);
        assertEquals(root.getPath() + "/site/", path.getText().toString());
        assertEquals("store", ((ScanResult) grid.getItemAtPosition(0)).name);

        // Written after the folder was listed, so only a refresh can show it.
        write(new File(root, "site/late.bin"), profile(20));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout has no getter for its listener, so reflection reads the private field
        // and the refresh runs without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Folders still come first: "store", then late.bin.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("late.bin", ((ScanResult) grid.getItemAtPosition(1)).name);

        // The first back click goes up to the root. The second, at the root, does not leave the
        // screen: it shows a toast and changes the icon to the close drawable.
        back.performClick();
        assertEquals(root.getPath() + "/", path.getText().toString());
        back.performClick();
        assertEquals(activity.getString(R.string.backexit), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_close, shadowOf(back.getDrawable()).getCreatedFromResId());
        assertFalse(activity.isFinishing());
        // The activity finishes only on this back press.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapAndLongPressOpenAProfileInTheWriter() throws IOException {
        File profile = write(new File(Environment.getExternalStorageDirectory(), "p.bin"), profile(20));
        // The NFC feature and an enabled adapter are set before launch, so the tap is not turned
        // away for lack of NFC.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        MainActivity activity = launch();
        GridView grid = activity.findViewById(R.id.fileview);

        grid.performItemClick(null, 0, 0);
        // getNextStartedActivity removes the intent it returns, so the long-press check below sees
        // only the intent the menu started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WriterActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(profile.getPath(), started.getStringExtra("NFCFileName"));

        // The listener is called directly with a freshly built cell view, as a real long press
        // would pass it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(activity.getString(R.string.writenfc), popup.getMenu().getItem(0).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        assertEquals(profile.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("NFCFileName"));
    }

    @Test
    public void menuShowsAboutAndStartsEula() {
        MainActivity activity = launch();
        // The menu button is found by its content description, not by its text.
        viewWithText(activity, activity.getString(R.string.menu), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        assertEquals(2, menu.size());
        // The menu has two items, and the item with id backwards is not among them.
        assertNull(menu.findItem(R.id.backwards));

        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.about));
        Dialog about = ShadowDialog.getLatestDialog();
        // The about dialog shows the version as "1.0".
        assertEquals("1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        about.findViewById(R.id.btnOK).performClick();
        assertFalse(about.isShowing());

        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.EULA));
        Intent eula = shadowOf(activity).getNextStartedActivity();
        assertEquals(EULAActivity.class.getName(), eula.getComponent().getClassName());
        // Builds the licence screen from the very intent the menu started, then looks for the
        // agreement text in it.
        EULAActivity eulaActivity = Robolectric.buildActivity(EULAActivity.class, eula).setup().get();
        assertNotNull(viewWithText(eulaActivity, eulaActivity.getString(R.string.eula_text), View.FIND_VIEWS_WITH_TEXT));
    }

    @Test
    public void launchExtrasAreSavedInThePreferences() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra("WriteAppStart", true).putExtra("BackwardCompat", false);
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        SharedPreferences pref = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        assertTrue(pref.getBoolean("WriteAppStart", false));
        assertFalse(pref.getBoolean("BackwardCompat", true));
    }
}

package com.zebra.stagenownfcutility;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.format.Formatter;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static File write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    static byte[] profile(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++)
            data[i] = (byte) (i * 7 + 1);
        data[4] = 0x0b; data[5] = 0x0c; data[6] = 0x0d; data[7] = 0x0e;
        return data;
    }

    static String shownText(GridView grid, int position, int viewId) {
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(viewId)).getText().toString();
    }

    /** Starts the activity that the manifest names for the launcher, as the home screen does. */
    static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void launcherListsFoldersAndValidProfilesWithTheirSize() throws IOException {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "profiles").mkdirs();
        File valid = write(new File(root, "valid.bin"), profile(100));
        write(new File(root, "other.bin"), new byte[100]);

        MainActivity activity = launch();

        GridView grid = activity.findViewById(R.id.fileview);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("profiles", shownText(grid, 0, R.id.filename));
        assertEquals("valid.bin", shownText(grid, 1, R.id.filename));
        assertEquals(Formatter.formatFileSize(activity, valid.length()), shownText(grid, 1, R.id.description));
    }
}

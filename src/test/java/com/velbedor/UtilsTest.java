/*
 * Exercises three Utils helpers against an AppActivity that setUp builds fresh for each test: the
 * Lua callback bridge, reading an asset as text, and copying a photo out to external storage. The
 * bridge is checked through the log lines it writes under its own tag.
 */
package com.velbedor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.soyagame.solitaire.AppActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private AppActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void luaCallbackIsCalledThenReleased() {
        Utils.callLuaFunctionWithString(5, "photo.png");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge");
        // Exactly two lines are expected, call then release, so callback id 5 is used once and
        // freed straight after.
        assertEquals(2, logs.size());
        assertEquals("callLuaFunctionWithString 5 photo.png", logs.get(0).msg);
        assertEquals("releaseLuaFunction 5", logs.get(1).msg);
    }

    @Test
    public void assetTextComesBackWholeOrEmpty() throws Exception {
        // ISO-8859-1 maps each byte to one char, so the helper's text has to match the file byte
        // for byte.
        String expected = new String(Files.readAllBytes(Paths.get("src/test/assets/test.txt")), "ISO-8859-1");

        assertEquals(expected, Utils.getFileStringFromAssets(activity, "test.txt"));
        // A missing asset gives an empty string, not an exception.
        assertEquals("", Utils.getFileStringFromAssets(activity, "missing.txt"));
    }

    @Test
    public void photoIsCopiedToExternalStorage() throws Exception {
        byte[] photo = {1, 2, 3, 4, 5};
        // The photo sits in the files directory while the path passed below points into /tmp, so
        // the helper is expected to find it by file name alone.
        Files.write(new File(activity.getFilesDir(), "photo.png").toPath(), photo);

        // While external storage is not mounted, the helper returns only the file name.
        assertEquals("photo.png", Utils.copyPhoto(activity, "/tmp/photo.png"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String copied = Utils.copyPhoto(activity, "/tmp/photo.png");

        assertEquals(Environment.getExternalStorageDirectory() + "/photo.png", copied);
        assertArrayEquals(photo, Files.readAllBytes(Paths.get(copied)));
        // A name with no file behind it comes back unchanged, and an empty path gives an empty
        // string.
        assertEquals("missing.png", Utils.copyPhoto(activity, "missing.png"));
        assertEquals("", Utils.copyPhoto(activity, ""));
    }
}

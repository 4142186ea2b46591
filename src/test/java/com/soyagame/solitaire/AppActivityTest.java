/*
 * Starts AppActivity under Robolectric and checks what onCreate leaves behind: the activity is set
 * as Downloader.sContext, and the Play Services check has a dialog showing.
 */
package com.soyagame.solitaire;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.velbedor.util.Downloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startSetsContextAndShowsPlayServicesDialog() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        assertSame(activity, Downloader.sContext);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The null check turns a missing dialog into a plain assertion failure instead of an
        // exception.
        assertTrue(dialog != null && dialog.isShowing());
    }
}

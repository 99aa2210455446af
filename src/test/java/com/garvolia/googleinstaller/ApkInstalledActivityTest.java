/*
 * Checks the screen shown after installation, under Robolectric. The button starts the launcher
 * activity of com.android.vending only once one is registered. The uninstall link deletes the
 * listed package folders under the fake device root and restarts. The device root is wiped before
 * each test through the helpers of ApkInstallActivityTest.
 */
package com.garvolia.googleinstaller;

import static com.garvolia.googleinstaller.ApkInstallActivityTest.device;
import static com.garvolia.googleinstaller.ApkInstallActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ApkInstalledActivityTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        ApkInstallActivityTest.clearDevice();
        activity = Robolectric.buildActivity(ApkInstalledActivity.class).setup().get();
    }

    @Test
    public void buttonOpensThePlayStoreWhenItHasALaunchIntent() {
        assertEquals(activity.getString(R.string.installation_success_message), text(activity, R.id.status_information));
        assertEquals(activity.getString(R.string.success_button), text(activity, R.id.install_button));
        activity.findViewById(R.id.install_button).performClick();
        // With no launcher activity registered for that package, the click starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Launcher");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(store);
        // A MAIN/LAUNCHER filter on the added activity is what lets the package manager find a
        // launch intent for it.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(store, launcher);
        activity.findViewById(R.id.install_button).performClick();
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void uninstallRemovesTheGoogleAppsAndRestarts() throws Exception {
        String[] folders = {"data/data/com.android.vending", "data/app/com.google.android.gms-1", "data/gms11",
                "data/data/com.example.other"};
        for (String folder : folders) {
            assertTrue(device(folder).mkdirs());
        }
        View uninstall = activity.findViewById(R.id.uninstall_text);
        assertEquals(View.VISIBLE, uninstall.getVisibility());
        uninstall.performClick();
        assertEquals(activity.getString(R.string.uninstall_message), text(activity, R.id.status_information));
        assertFalse(activity.findViewById(R.id.install_button).isClickable());
        assertEquals(View.GONE, uninstall.getVisibility());

        // The uninstall is not driven through a looper here, so the test polls in real time for up
        // to ten seconds (100 × 100 ms) until the log file appears.
        for (int i = 0; i < 100 && !device("log").exists(); i++) {
            Thread.sleep(100);
        }
        assertEquals("pkill -15 -f zygote\n", ApkInstallActivityTest.read(device("log")));
        // Only the first three folders belong to removed packages; the fourth is another app's
        // data and must survive.
        for (int i = 0; i < 3; i++) {
            assertFalse(folders[i], device(folders[i]).exists());
        }
        assertTrue(device(folders[3]).exists());
    }
}

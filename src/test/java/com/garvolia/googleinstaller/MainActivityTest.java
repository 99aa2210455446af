/*
 * Checks that MainActivity opens one of two screens on launch and then finishes itself, by
 * installing six packages one at a time into the shadow package manager and relaunching after
 * each.
 */
package com.garvolia.googleinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchOpensTheInstalledScreenOnlyWhenAllSixAppsAreInstalled() {
        String[] apps = {"com.google.android.contacts", "com.google.android.syncadapters.contacts",
                "com.google.android.gsf", "com.android.vending", "com.google.android.play.games",
                "com.google.android.gms"};
        // Before each install the set is incomplete, so launch must still open the install screen;
        // for example, with five of the six installed it still opens ApkInstallActivity.
        for (String app : apps) {
            assertLaunchOpens(ApkInstallActivity.class);
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        assertLaunchOpens(ApkInstalledActivity.class);
    }

    private static void assertLaunchOpens(Class<?> screen) {
        // Each call builds a fresh MainActivity, so it sees every package installed so far.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(screen.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}

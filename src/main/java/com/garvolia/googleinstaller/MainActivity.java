/*
 * Chooses at launch between the install screen and the installed screen and then closes itself.
 * The installed screen opens only when all six Google packages are present; if any one is missing,
 * the install screen opens.
 */
package com.garvolia.googleinstaller;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.List;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        jumpActivity();
    }

    /**
     * 用于判断应该跳转到安装或是卸载的界面
     */
    private void jumpActivity() {
        // The && stops at the first missing package, and each check fetches the whole package list
        // again, so up to six lookups are made.
        if (isApkInstalled("com.google.android.contacts")
                && isApkInstalled("com.google.android.syncadapters.contacts")
                && isApkInstalled("com.google.android.gsf")
                && isApkInstalled("com.android.vending")
                && isApkInstalled("com.google.android.play.games")
                && isApkInstalled("com.google.android.gms")) {
            Intent intent = new Intent(this, ApkInstalledActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ApkInstallActivity.class);
            startActivity(intent);
        }
        // Finishing removes this activity, so going back from the next screen does not return
        // here.
        finish();
    }

    /**
     * 判断apk是否安装到系统中
     *
     * @param pkgName 包名，如：com.google.android.apps.maps
     * @return 是否安装
     */
    private boolean isApkInstalled(String pkgName) {
        PackageManager packageManager = getPackageManager();
        // Flag 0 asks for no extra package details; a null or empty list counts as not installed,
        // otherwise the names are compared one by one.
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        if (packageInfos == null || packageInfos.isEmpty()) {
            return false;
        }

        for (int i = 0; i < packageInfos.size(); i++) {
            PackageInfo info = packageInfos.get(i);
            if (pkgName.equals(info.packageName)) {
                return true;
            }
        }
        return false;
    }

}

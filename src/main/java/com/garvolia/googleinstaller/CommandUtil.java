/*
 * Stages Google app packages from a shared storage folder into /data with root shell commands,
 * sets and checks a download-finished flag, restarts the system and removes those apps again.
 * Every method builds shell strings and hands each one to execCommand, which starts a new su
 * process per command, so no working directory or other shell state carries over; that is why each
 * command that needs a folder begins with its own cd. Exit codes are ignored except in
 * ifDownloadFinish, where they decide the result. The file /data/.gms_download_finish is shared
 * state: touchDownloadFinish creates it, ifDownloadFinish checks it and may delete it, and
 * uninstallApk deletes it.
 */
package com.garvolia.googleinstaller;

import android.os.Build;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

class CommandUtil {
    private static final String TAG = "ApkInstallActivity";
    /**
     * The Java escape "\\$" puts a literal \$ into the command, so the shell does not expand it as
     * a variable; the path is pasted into commands unquoted.
     */
    private static final String APK_SD_PATH = "/storage/emulated/0/Android/data/com.garvolia.googleinstaller/files/\\$MuMu共享文件夹/";

    // Runs the command in a su shell; true when it exits with code 0.
    private static boolean execCommand(String command) {
        Process process = null;
        DataOutputStream dos = null;
        boolean hasRoot = false;
        try {
            process = Runtime.getRuntime().exec("su");
            dos = new DataOutputStream(process.getOutputStream());
            // The newline ends the command and the following exit makes the shell terminate, which
            // lets waitFor return; a shell exit with no argument reports the last command's
            // status.
            dos.write(command.getBytes());
            dos.writeBytes("\n");
            dos.writeBytes("exit\n");
            dos.flush();
            int exitCode = process.waitFor();
            Log.w(TAG, command + ", exitCode: " + exitCode);
            if (0 == exitCode) {
                hasRoot = true;
            }
        } catch (Exception e) {
            // When su cannot be started, exec throws and the result stays false, just as for a
            // non-zero exit.
            Log.w(TAG, command + " failed: " + e.getMessage());
        } finally {
            if (process != null) {
                process.destroy();
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    Log.w(TAG, "close data output failed: " + e.getMessage());
                }
            }
        }
        return hasRoot;
    }

    // Wraps an argument in single quotes so the shell passes it through literally.
    private static String shellQuote(String arg) {
        // For example a'b becomes 'a'\''b': close the quote, add an escaped quote, reopen.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    static void installApk(String fileName) {
        // Only API level 23 exactly uses the /data/gms layout; every other level goes to
        // /data/gms11.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            String[] cmds = {
                    "mkdir /data/gms",
                    "cd " + APK_SD_PATH + " && unzip -o " + shellQuote(fileName),
                    "cp -rf " + APK_SD_PATH + "googleapks/* /data/gms",
                    "chmod 755 /data/gms/*",
                    "chmod 644 /data/gms/*/*.apk",
                    "cd " + APK_SD_PATH + " && rm -rf " + shellQuote(fileName) + " googleapks"
            };
            // Each step runs even if an earlier one failed, so a failed unzip still leads to the
            // copy and cleanup steps.
            for (String cmd : cmds) {
                Log.d(TAG, cmd);
                execCommand(cmd);
            }
        } else {
            // Whether this file exists picks between the two /data/gms11 sequences.
            File file = new File("system/etc/default-permissions/default-permissions.xml");
            if (file.exists()) {
                // After copying googleapks_11.2, the archive and that folder are removed, then
                // whatever else remains in the shared folder is copied too before the folder is
                // emptied; the upgrade marker is left world-writable.
                String[] cmds = {
                        "mkdir /data/gms11",
                        "cd " + APK_SD_PATH + " && unzip -o " + shellQuote(fileName),
                        "cp -rf " + APK_SD_PATH + "googleapks_11.2/* /data/gms11",
                        "cd " + APK_SD_PATH + " && rm -rf " + shellQuote(fileName) + " googleapks_11.2",
                        "cp -rf " + APK_SD_PATH + "* /data/gms11",
                        "chmod 755 /data/gms11/*",
                        "chmod 644 /data/gms11/*/*.apk",
                        "cd " + APK_SD_PATH + " && rm -rf *",
                        "touch /data/.gms_permission_upgrade_needed && chmod 0666 /data/.gms_permission_upgrade_needed"
                };
                for (String cmd : cmds) {
                    Log.d(TAG, cmd);
                    execCommand(cmd);
                }
            } else {
                // Unlike the branch above, this also sets modes under etc, remounts /system
                // writable and copies etc into it.
                String[] cmds = {
                        "mkdir /data/gms11",
                        "cd " + APK_SD_PATH + " && unzip -o " + shellQuote(fileName),
                        "cp -rf " + APK_SD_PATH + "googleapks_11.2/* /data/gms11",
                        "cd " + APK_SD_PATH + " && rm -rf " + shellQuote(fileName) + " googleapks_11.2",
                        "cp -rf " + APK_SD_PATH + "* /data/gms11",
                        "chmod 755 /data/gms11/* /data/gms11/etc/*",
                        "chmod 644 /data/gms11/*/*.apk /data/gms11/etc/*/*.xml",
                        "mount -o rw,remount /system",
                        "cp -rf /data/gms11/etc /system",
                        "cd " + APK_SD_PATH + " && rm -rf *",
                        "touch /data/.gms_permission_upgrade_needed && chmod 0666 /data/.gms_permission_upgrade_needed"
                };
                for (String cmd : cmds) {
                    Log.d(TAG, cmd);
                    execCommand(cmd);
                }
            }
        }
    }

    static void touchDownloadFinish() {
        // The flag is created first, then given system ownership in a separate su call.
        execCommand("touch /data/.gms_download_finish && chmod 666 /data/.gms_download_finish");
        execCommand("chown system:system /data/.gms_download_finish");
    }

    /**
     * Returns true only when both the flag and the Phonesky folder exist; for example, on a non-23
     * level with the flag present but /data/gms11/Phonesky missing, the stale flag is deleted and
     * false is returned.
     */
    static boolean ifDownloadFinish() {
        if (execCommand("ls -l /data/.gms_download_finish")) {
            boolean downloadFinish = false;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                if (execCommand("ls -l /data/gms/Phonesky")) {//6.0的目录...
                    downloadFinish = true;
                }
            } else {
                if (execCommand("ls -l /data/gms11/Phonesky")) {
                    downloadFinish = true;
                }
            }
            if (!downloadFinish) {
                execCommand("rm -f /data/.gms_download_finish");
                return false;
            }
            return true;
        }
        return false;
    }

    static void rebootDevice() {
        String command;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {//6.0
            command = "reboot";
        } else {
            // Level 23 reboots the whole device; other levels send signal 15 to processes matching
            // zygote.
            command = "pkill -15 -f zygote";
        }
        execCommand(command);
    }

    static void uninstallApk() {
        ArrayList<String> packages = new ArrayList<>();
        packages.add("com.google.android.contacts");
        packages.add("com.google.android.syncadapters.contacts");
        packages.add("com.google.android.gsf");
        packages.add("com.android.vending");
        packages.add("com.google.android.play.games");
        packages.add("com.google.android.gms");
        // Level 23 also removes five further packages.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {//6.0
            packages.add("com.google.android.configupdater");
            packages.add("com.google.android.backuptransport");
            packages.add("com.google.android.feedback");
            packages.add("com.google.android.partnersetup");
            packages.add("com.google.android.ims");
        }
        execCommand("rm -f /data/.gms_download_finish");
        // For each package the data folder, any /data/app folder whose name starts with the
        // package and a dash, and its external data folder are removed.
        for (String p : packages) {
            execCommand("rm -rf /data/data/" + p);
            execCommand("rm -rf /data/app/" + p + "-*");
            execCommand("rm -rf /data/media/0/Android/data/" + p);
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {//6.0
            execCommand("rm -rf /data/gms");
        } else {
            execCommand("rm -rf /data/gms11");
            // Wildcards reach app folders one level below /data/app.
            execCommand("rm -rf /data/app/*/com.google.android*");
            execCommand("rm -rf /data/app/*/com.android.vending*");
        }
    }
}

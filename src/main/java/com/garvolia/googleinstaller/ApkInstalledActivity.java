/*
 * Shows the post-install screen on the install layout. The main button opens the launch intent of
 * a fixed package. An underlined text link locks the screen, then calls CommandUtil.uninstallApk
 * followed by rebootDevice.
 */
package com.garvolia.googleinstaller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ApkInstalledActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apkinstall);
        final TextView statusTextView = findViewById(R.id.status_information);
        statusTextView.setText(R.string.installation_success_message);
        statusTextView.setVisibility(View.VISIBLE);
        final Button successButton = findViewById(R.id.install_button);
        successButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getLaunchIntentForPackage returns null when the package is absent or has no
                // launcher entry; the click then only logs.
                Intent intent = getPackageManager().getLaunchIntentForPackage("com.android.vending");
                if (intent == null) {
                    Log.w("ApkInstalledActivity", "com.android.vending isn't exist");
                } else {
                    startActivity(intent);
                }
            }
        });
        successButton.setText(R.string.success_button);
        final TextView uninstallText = findViewById(R.id.uninstall_text);
        uninstallText.setVisibility(View.VISIBLE);
        // setFlags replaces all paint flags rather than adding one, so anti-aliasing is set again
        // afterwards.
        uninstallText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        uninstallText.getPaint().setAntiAlias(true);

        uninstallText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is made unclickable and greyed and the link hidden first, so neither
                // control can start the commands a second time.
                statusTextView.setText(R.string.uninstall_message);
                successButton.setClickable(false);
                successButton.setBackgroundColor(Color.parseColor("#B9B9B9"));
                uninstallText.setVisibility(View.GONE);

                // Both commands run in order on a plain thread, off the main thread; rebootDevice
                // starts only after uninstallApk returns.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CommandUtil.uninstallApk();
                        CommandUtil.rebootDevice();
                    }
                }).start();
            }
        });
    }
}

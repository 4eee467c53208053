/*
 * Fills the about screen's version line from the installed package's versionName, formatted
 * through the about_version string.
 */
package com.cyveno.notebooks.pro;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version; the back view closes it.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Stays empty if the package lookup fails, so the line still shows, with a blank version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView versionView = findViewById(R.id.about_version);
        versionView.setText(getString(R.string.about_version, version));
    }
}

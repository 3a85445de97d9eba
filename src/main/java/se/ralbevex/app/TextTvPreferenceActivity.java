/*
 * Shows the app's settings screen, whose items are built from the preferences XML resource when
 * the Activity is created.
 */
package se.ralbevex.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class TextTvPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

package in.blogspot.pricedropinfo.pricedrop;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the preferences in R.xml.preferences: the price check frequency read by
 * Utility.scheduleService and the browser bar read by BrowseSiteActivity.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

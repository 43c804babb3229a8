/*
 * Shows the preferences from R.xml.preferences and tells its caller whether any default shared
 * preference changed while it was open. Its hiddenslugs entry opens CategoryActivity in hideConfig
 * mode.
 */
package de.gartavo.allaboutsamsung;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import de.cbruegg.tech2.R;

/**
 * The settings. Leaving returns RESULT_RELOAD when a setting changed, RESULT_NOTHING otherwise.
 */
public class ConfigActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        findPreference("hiddenslugs").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(final Preference preference) {
                        final Intent hide = new Intent(ConfigActivity.this, CategoryActivity.class);
                        hide.putExtra("hideConfig", true);
                        startActivity(hide);
                        return true;
                    }
                });
        // Registered here and unregistered in onDestroy, so only changes made while this activity
        // lives switch the result; that includes changes committed by CategoryActivity.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
        // The default result, which stays in place when nothing changes and is overwritten by the
        // listener.
        setResult(MainActivity.RESULT_NOTHING);
    }

    /**
     * A change to any key switches the result to RESULT_RELOAD.
     */
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        setResult(MainActivity.RESULT_RELOAD);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}

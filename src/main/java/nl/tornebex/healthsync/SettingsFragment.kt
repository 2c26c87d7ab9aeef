package nl.tornebex.healthsync

import android.os.Bundle
import android.preference.PreferenceFragment

/**
 * The preference list of SettingsActivity, from xml/preferences. A platform fragment, since the
 * activity adds it through the platform fragment manager; the values go to the default
 * shared preferences.
 */
@Suppress("DEPRECATION")
class SettingsFragment : PreferenceFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)
    }
}

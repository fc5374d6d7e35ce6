/*
 * Walks a preference screen depth first, descending into every nested group and preparing each
 * ListPreference it meets.
 */
package winston.churchill.quotes.dubapps;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;

/**
 * Common set-up of a preference screen: every list preference gets a value and shows its entry
 * as summary.
 */
public final class PreferenceHelper {
    /**
     * Call only once the screen has been set, since a null preference screen fails on
     * getPreferenceCount.
     */
    public static void init(PreferenceFragmentCompat fragment) {
        init(fragment.getPreferenceScreen());
    }

    private static void init(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            if (pref instanceof PreferenceGroup) {
                init((PreferenceGroup) pref);
            } else if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                if (listPref.getValue() == null) {
                    // An unset list takes its first entry value, so getEntry below has something
                    // to show; the list needs at least one entry value for index 0.
                    listPref.setValueIndex(0);
                }
                // The summary is set once here, so this call alone does not reflect later value
                // changes.
                listPref.setSummary(listPref.getEntry());
            }
        }
    }
}

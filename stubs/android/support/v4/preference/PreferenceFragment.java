/*
 * Stand-in for the small "support-v4 PreferenceFragment" library, which no package registry serves.
 * It hands on to the framework's PreferenceFragment, which hosts, inflates and binds the preferences.
 */
package android.support.v4.preference;

public class PreferenceFragment extends android.preference.PreferenceFragment {
}

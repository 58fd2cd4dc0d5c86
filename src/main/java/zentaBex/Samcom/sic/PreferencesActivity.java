/*
 * Shows the settings built from R.xml.preferences. They are saved in the default shared
 * preferences, where SICApplication reads them and reloads its server list when that key changes.
 */
package zentaBex.Samcom.sic;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preference screen. MainActivity reads the keys when it starts, not when the driver comes
 * back from here.
 */
public class PreferencesActivity extends PreferenceActivity
{
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
	}
	//endm onCreate
}
//endc

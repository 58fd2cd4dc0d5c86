package zentaBex.Samcom.sic;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * The preference screen. MainActivity reads the keys when it starts, not when the driver comes
 * back from here, so switching the printer on opens PrinterActivity at once.
 */
public class PreferencesActivity extends PreferenceActivity
{
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		findPreference("pref_usePrinter").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				if ((Boolean) newValue)
					startActivity(new Intent(PreferencesActivity.this, PrinterActivity.class));
				return true;
			}
		});
	}
	//endm onCreate
}
//endc

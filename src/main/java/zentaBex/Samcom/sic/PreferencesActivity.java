package zentaBex.Samcom.sic;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * The preference screen. MainActivity reads the keys when it starts; switching the printer or
 * card reader on here takes effect at once and opens PrinterActivity, as MainActivity does.
 */
public class PreferencesActivity extends PreferenceActivity
{
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		Preference.OnPreferenceChangeListener printerListener = new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				boolean on = (Boolean) newValue;
				if (preference.getKey().equals("pref_usePrinter"))
					SRef.usePrinter = on;
				else
					SRef.useCardReader = on;

				if (on && SRef.mPrinter == null)
					startActivity(new Intent(PreferencesActivity.this, PrinterActivity.class));
				return true;
			}
		};
		findPreference("pref_usePrinter").setOnPreferenceChangeListener(printerListener);
		findPreference("pref_useCardReader").setOnPreferenceChangeListener(printerListener);
	}
	//endm onCreate
}
//endc

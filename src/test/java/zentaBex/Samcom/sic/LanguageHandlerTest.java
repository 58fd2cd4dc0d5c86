/*
 * Loads LanguageHandler with key|value lines through Init and checks that GetString ignores the
 * case of the key, fills ¤-delimited parameters in order, applies the casing option and turns an
 * escaped \r\n into a real line break.
 */
package zentaBex.Samcom.sic;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

/**
 * The language dictionary: key|value lines, their parameters and casing.
 */
public class LanguageHandlerTest
{
	@Test
	public void readsKeysFillsParametersAppliesCasingAndNamesMissingKeys()
	{
		LanguageHandler.Init(new BufferedReader(new StringReader(
				"Welcome|V\u00e4lkommen \u00a4name\u00a4 till bil \u00a4car\u00a4\n"
				+ "bye|hej d\u00e5\n"
				+ "leading|\u00a4antal\u00a4 nya meddelanden\n"
				+ "twoLines|f\u00f6rsta\\r\\nandra\n"
				+ "no separator\n")));
		assertEquals("V\u00e4lkommen Anna till bil 101", LanguageHandler.GetString("WELCOME", "Anna", "101"));
		assertEquals("7 nya meddelanden", LanguageHandler.GetString("leading", "7"));
		assertEquals("Hej d\u00e5", LanguageHandler.GetString("Bye", LanguageHandler.TextCasing.FirstToUpper));
		assertEquals("HEJ D\u00c5", LanguageHandler.GetString("bye", LanguageHandler.TextCasing.AllToUpper));
		assertEquals("f\u00f6rsta\r\nandra", LanguageHandler.GetString("twolines"));
		// A line without a separator adds no key, so its lookup returns the not-found text with
		// the asked key in lower case.
		assertEquals("STRING_NOT_FOUND (no separator)", LanguageHandler.GetString("No separator"));
	}
}

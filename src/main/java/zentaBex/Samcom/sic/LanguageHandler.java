/*
 * Loads a key-to-text table from a reader and returns texts by key, with optional parameter
 * substitution and case changes. Init must run before any GetString call, because the lookup uses
 * the static map that Init creates. All the GetString overloads end in the String[] version, which
 * does the lookup, fills the placeholders and expands newline markers.
 */
package zentaBex.Samcom.sic;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;

public class LanguageHandler
{
    static HashMap<String,String> dict;

    public enum TextCasing { FirstToUpper, AllToUpper, FirstToLower, AllToLower };

    public static void Init(BufferedReader reader)
    {
        // Each call to Init starts a new empty map, so a second call drops all earlier entries.
        dict = new HashMap<String,String>();

        try
        {
            StringBuffer sb = new StringBuffer();

            // do reading, usually loop until end of file reading
            String line;
            while ((line = reader.readLine()) != null)
            {
                sb.append(line + "\n");

                // Each line must be "key|text". Lines with no bar, or with more than one, are
                // skipped. Keys are stored in lower case, so lookups ignore case, and a later line
                // with the same key overwrites an earlier one.
                String[] items = line.split("\\|");

                if(items.length == 2)
                    dict.put(items[0].toLowerCase(), items[1]);
            }

            String content = sb.toString();

            // The whole file read so far is echoed to standard output. On an IOException, the
            // entries read before the failure stay in the map.
            System.out.println(content);
        } catch (IOException e) {
            //log the exception
            e.printStackTrace();
        }
    }

    public static String GetString(String id)
    {
        String[] emptyList = new String[0];
        return GetString(id, emptyList);
    }

    public static String GetString(String id, TextCasing textCasing)
    {
        String[] emptyList = new String[0];

        String val = GetString(id, emptyList);

        // The text is looked up with no parameters and then recased. The First* cases change only
        // the first character, so the text must not be empty.
        if(textCasing == TextCasing.AllToLower)
            val = val.toLowerCase();
        else if(textCasing == TextCasing.AllToUpper)
            val = val.toUpperCase();
        else if(textCasing == TextCasing.FirstToLower)
            val = val.substring(0, 1).toLowerCase() + val.substring(1);
        else if(textCasing == TextCasing.FirstToUpper)
            val = val.substring(0, 1).toUpperCase() + val.substring(1);

        return val;
    }

    public static String GetString(String id, String param1)
    {
        String[] paramList = { param1 };

        return GetString(id, paramList);
    }

    public static String GetString(String id, String param1, String param2)
    {
        String[] paramList = { param1, param2 };

        return GetString(id, paramList);
    }

    public static String GetString(String id, String param1, String param2, String param3)
    {
        String[] paramList = { param1, param2, param3 };

        return GetString(id, paramList);
    }

    public static String GetString(String id, String[] paramList)
    {
        String key = id.toLowerCase();
        String val = null;

        // A missing key does not throw; it returns a marker text that includes the lower-cased
        // key.
        if(dict.containsKey(key) == false)
        {
            val = "STRING_NOT_FOUND (" + key + ")";
        }
        else
        {
            val = dict.get(key);

            // A placeholder is a pair of characters with code 164 around a name that is skipped.
            // Each pair takes the next entry of paramList in order, so paramList needs at least as
            // many entries as there are pairs. With M for that character, "Car MnM ready" and
            // param "12" go through the loop once: msg becomes "Car ", the text after the closing
            // mark becomes " ready", no further mark is found, and the result is "Car 12 ready".
            int idx1 = val.indexOf((char)164);

            if(idx1 >= 0)
            {
                String msg = "";

                int paramIdx = 0;
                while(idx1 >= 0)
                {
                    msg = msg + val.substring(0, idx1);

                    String afterOpenMark = val.substring(idx1 + 1);

                    idx1 = afterOpenMark.indexOf((char) 164);

                    String afterCloseMark = afterOpenMark.substring(idx1 + 1);

                    idx1 = afterCloseMark.indexOf((char) 164);

                    msg = msg + paramList[paramIdx];

                    paramIdx++;

                    val = afterCloseMark;
                }

                msg = msg + val;

                val = msg;
            }

            // check for newline constant
            val = val.replace("\\r\\n", "\r\n");
        }

        return val;
    }

}
//endc

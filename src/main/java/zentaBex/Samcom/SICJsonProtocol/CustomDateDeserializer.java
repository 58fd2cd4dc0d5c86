/*
 * Turns text such as "/Date(1400000000000+0200)/" into a Date by keeping the characters after "("
 * up to five before ")" and reading them as epoch milliseconds, so the offset is discarded.
 */
package zentaBex.Samcom.SICJsonProtocol;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.joda.time.DateTime;

public class CustomDateDeserializer extends JsonDeserializer<Date>
{
    @Override
    public Date deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException,
            JsonProcessingException
    {
        String text = jp.getText();
        int startIndex = text.indexOf("(") + 1;
        int endIndex = text.indexOf(")")-5;// keep only the milliseconds, dropping the five-character
                                                // time zone offset before ")"
        String json = text;
        // Without ")" endIndex is -6, so the whole text is parsed as a number.
        if (startIndex > -1 && endIndex > -1)
        {
            try
            {
                // For the example above, startIndex is 6 and endIndex is 19, so the substring is
                // the 13 digits.
                json = text.substring(startIndex, endIndex);
            }
            catch (Exception e)
            {
                System.out.println();
            }
        }
        new DateTime(Long.parseLong(json));
        Calendar cal = Calendar.getInstance();
        // Dropping the offset leaves the instant unchanged: the milliseconds already count from
        // the UTC epoch, and the Calendar's local zone only affects display.
        cal.setTimeInMillis(Long.parseLong(json));
        Date date = cal.getTime();
        date.toString();
        return date;
    }

}

/*
 * Writes a Date as the string "\/Date(<milliseconds><offset>)\/", the form CustomDateDeserializer
 * reads back.
 */
package zentaBex.Samcom.SICJsonProtocol;

import java.io.IOException;
import java.util.Date;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CustomDateSerializer extends JsonSerializer<Date>
{
    @Override
    public void serialize(final Date value, final JsonGenerator jgen, final SerializerProvider provider)
            throws IOException, JsonProcessingException
    {
        // writes "\/Date(<milliseconds><local offset>)\/", the offset without its colon
        DateTimeFormatter dtf = DateTimeFormat.forPattern("ZZ");
        // The offset comes from the device's current moment, not from the date being written.
        String offset = dtf.print(DateTime.now());
        // ZZ prints +02:00, and without the colon that is the five characters the deserializer
        // trims.
        offset = offset.replace(":", "");
        // writeRawValue emits text verbatim, so the quotes and escaped slashes are added by hand;
        // 1400000000000 with +0200 gives "\/Date(1400000000000+0200)\/".
        jgen.writeRawValue("\"\\/Date(" + value.getTime() + offset + ")\\/\"");
    }
}

/*
 * Returns the current token's text unchanged, substituting "" when getText gives null, which
 * Jackson's parser does when it has no current token.
 */
package zentaBex.Samcom.SICJsonProtocol;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class CustomStringDeserializer extends JsonDeserializer<String>
{
    @Override
    public String deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException,
            JsonProcessingException
    {
        String text = jp.getText();
        if (text == null)
        {
            text = "";
        }
        return text;
    }

}

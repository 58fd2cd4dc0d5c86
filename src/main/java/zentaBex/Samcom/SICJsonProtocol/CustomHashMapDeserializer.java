/*
 * Reads a flat JSON object into a map from each field name to the text of its value.
 */
package zentaBex.Samcom.SICJsonProtocol;

import java.io.IOException;
import java.util.HashMap;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

/**
 * Reads a JSON object, as toJSON writes a HashMap, into a HashMap of its names and the text of
 * their values.
 */
public class CustomHashMapDeserializer extends JsonDeserializer<HashMap>
{
    @Override
    public HashMap deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException,
            JsonProcessingException
    {
        HashMap<String, String> myMap = new HashMap<String, String>();

        // The parser stands on the object's start; each round reads one name and its value.
        while (jp.nextToken() == JsonToken.FIELD_NAME)
        {
            String key = jp.getCurrentName();
            jp.nextToken();
            // JSON null becomes a null entry, not the text "null", and any other scalar keeps its
            // text: {"n":5,"s":null} gives n → "5" and s → null.
            myMap.put(key, jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp.getText());
        }
        // The loop stops at the object's END_OBJECT, so {} gives an empty map.
        return myMap;
    }
}

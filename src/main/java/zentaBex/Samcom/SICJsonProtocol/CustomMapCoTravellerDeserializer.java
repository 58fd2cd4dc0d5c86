/*
 * Reads one map entry, a CoTravellers key and an integer count, by stepping the parser a fixed
 * number of tokens from where Jackson hands it over rather than by matching field names. Each
 * token's text is logged under the tag "Samcom", and the returned map holds that single entry.
 */
package zentaBex.Samcom.SICJsonProtocol;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

import zentaBex.Samcom.SICJsonProtocol.Objects.CoTravellers;

public class CustomMapCoTravellerDeserializer extends JsonDeserializer<Map>
{
    @Override
    public Map deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException,
            JsonProcessingException
    {
        HashMap<CoTravellers, Integer> myMap = new HashMap<CoTravellers, Integer>();

        CoTravellers ct = new CoTravellers();

        // Walks a fixed token layout: the key's id, then its name, then the count.
        jp.nextToken();
        Log.i("Samcom", jp.getText());

        jp.nextToken();
        Log.i("Samcom", jp.getText());

        jp.nextToken();
        Log.i("Samcom", jp.getText());

        jp.nextToken();
        Log.i("Samcom", jp.getText());

        jp.nextToken();
        Log.i("Samcom", jp.getText());

        // The fifth token after the start is taken as the id; if the layout differs, getIntValue
        // throws on a non-numeric token.
        int coTravellerValue = jp.getIntValue();

        jp.nextToken();
        Log.i("Samcom", jp.getText());

        jp.nextToken();
        Log.i("Samcom", jp.getText());

        // The seventh token is the name.
        String coTravellerName = jp.getText();

        jp.nextToken();
        Log.i("Samcom", jp.getText());

        jp.nextToken();
        Log.i("Samcom", jp.getText());
        
        jp.nextToken();
        Log.i("Samcom", jp.getText());
        // The tenth token is the count, and the parser is left on it, so later tokens are not
        // consumed here.
        int nbr = jp.getIntValue();
        
        ct.CoTravellerId=coTravellerValue;
        ct.Name=coTravellerName;
        
        myMap.put(ct, nbr);
        return myMap;
    }
}

/*
 * Reads one map entry, an Equipment key and an integer count, by advancing the parser ten fixed
 * tokens and taking values by position, not by field name; the returned map holds that single
 * entry.
 */
package zentaBex.Samcom.SICJsonProtocol;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

import zentaBex.Samcom.SICJsonProtocol.Objects.Equipment;

public class CustomMapEquipmentDeserializer extends JsonDeserializer<Map>
{
    @Override
    public Map deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException,
            JsonProcessingException
    {
        HashMap<Equipment, Integer> myMap = new HashMap<Equipment, Integer>();

        Equipment equipment = new Equipment();

        // Walks a fixed token layout: the key's id, then its name, then the count.
        jp.nextToken();

        jp.nextToken();

        jp.nextToken();

        jp.nextToken();

        jp.nextToken();

        // Fifth token is the id; a non-numeric token here makes getIntValue throw.
        int eqValue = jp.getIntValue();

        jp.nextToken();

        jp.nextToken();

        String eqName = jp.getText();

        jp.nextToken();

        jp.nextToken();

        jp.nextToken();

        int nbr = jp.getIntValue();

        equipment.EquipmentId = eqValue;
        equipment.Name = eqName;

        // The parser still sits on the tenth token, so this second getIntValue returns the same
        // count as nbr.
        myMap.put(equipment, jp.getIntValue());
        return myMap;
    }
}

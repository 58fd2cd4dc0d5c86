/*
 * Envelope for every JSON protocol message: it wraps one DataPacket together with message ids,
 * target, auth token, user name and a list of SIPException errors. It converts to and from JSON
 * through one static ObjectMapper shared by all instances. InitSerialization should run before
 * Create, because it sets that mapper to ignore unknown properties and adds the custom String and
 * HashMap deserializers. isSuccess then judges a parsed message by its exceptions and the
 * sub-packet's faults.
 */
package zentaBex.Samcom.SICJsonProtocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.deser.StdDeserializerProvider;
import org.codehaus.jackson.map.module.SimpleDeserializers;

public class ProtocolContainer {
	public static ObjectMapper mapper = new ObjectMapper();
	private static SimpleDeserializers simpleDeserializers = new SimpleDeserializers();
	private static StdDeserializerProvider sp = new StdDeserializerProvider();
	
	public long MessageId;
	
	public long ReplyToMessageId;
	
	public int CustomerTarget = 0; //Default target
	public String AuthToken;
	public DataPacket SubPacket;
	public String Username;
	public ArrayList<SIPException> Exceptions = new ArrayList<SIPException>();
	
	public ProtocolContainer () {
		
	}
	
	public ProtocolContainer (DataPacket dp) {
		SubPacket = dp;
	}
	
	/**
	 * Appends each exception's ErrorMessage followed by CRLF, so errors "A" and "B" give
	 * "A\r\nB\r\n" and an empty list gives "". JsonIgnore keeps this getter out of the serialized
	 * JSON.
	 */
	@JsonIgnore
	public String getExceptionString() {
		String ret = "";
		
		if (Exceptions.size() > 0) {
			for (SIPException f : Exceptions) {
				ret += f.ErrorMessage + "\r\n";
			}
			
			return ret;
		}
		
		return ret;
	}
	
	/**
	 * Serializes the whole container, SubPacket included; on any Jackson or IO error it prints the
	 * stack trace and returns null, so callers must check for null.
	 */
	public String toJSON() {
		try {
			return mapper.writeValueAsString(this);
			
		} catch (JsonGenerationException e) {
			e.printStackTrace();
			
		} catch (JsonMappingException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	public static void InitSerialization () {
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		simpleDeserializers.addDeserializer(String.class, new CustomStringDeserializer());
		simpleDeserializers.addDeserializer(HashMap.class, new CustomHashMapDeserializer());
		mapper.setDeserializerProvider(sp.withAdditionalDeserializers(simpleDeserializers));
	}
	
	/**
	 * An empty string returns null without parsing, and a null string throws NullPointerException
	 * at the length check. Parse errors are printed and then rethrown to the caller.
	 */
	@JsonCreator
	public static ProtocolContainer Create (String jsonString) throws Exception {
		ProtocolContainer container = null;
		Exception theException = null;
		
		if (jsonString.length() == 0) {
			return null;
		}
		
		try {
			container = mapper.readValue(jsonString, ProtocolContainer.class);

		} catch (JsonParseException e) {
			e.printStackTrace();
			theException = e;
			
		} catch (JsonMappingException e) {
			e.printStackTrace();
			theException = e;
			
		} catch (IOException e) {
			e.printStackTrace();
			theException = e;
		}
		
		if (theException != null)
			throw theException;
		
		
		return container;
		
	}
	
	/**
	 * With a SubPacket, any container exception or any packet fault makes the result false;
	 * without one, only container exceptions count. A null list counts as no errors.
	 */
	public boolean isSuccess () {
		boolean ret = true;
		
		if (SubPacket != null) {
			if (Exceptions != null && Exceptions.size() > 0)
				ret = false;
			if (SubPacket.Faults != null && SubPacket.Faults.size() > 0)
				ret = false;
		}
		else if (Exceptions != null && Exceptions.size() != 0) {
			ret = false;
		}
		
		return ret;
	}
}

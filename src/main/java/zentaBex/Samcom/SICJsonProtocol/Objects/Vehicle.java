/*
 * Serializable vehicle state: id, name, speed, last latitude and longitude, and the timestamp of
 * that location, which is read from JSON through CustomDateDeserializer.
 */
package zentaBex.Samcom.SICJsonProtocol.Objects;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

import zentaBex.Samcom.SICJsonProtocol.CustomDateDeserializer;

public class Vehicle implements Serializable {
	public int VehicleId;
	public int Speed;
    public String VehicleName;
    public double LocationLatitude;
    public double LocationLongitude;
    @JsonDeserialize(using=CustomDateDeserializer.class)
    public Date LastLocationTimestamp;

    public Vehicle(){

    }
}

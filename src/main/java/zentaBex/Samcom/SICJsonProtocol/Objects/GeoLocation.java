/*
 * Serializable pair of latitude and longitude values.
 */
package zentaBex.Samcom.SICJsonProtocol.Objects;

import java.io.Serializable;

public class GeoLocation implements Serializable {
	public double Latitude;
	public double Longitude;
	
	public GeoLocation(){}
	public GeoLocation(double lat, double lon)
	{
		Latitude = lat;
		Longitude = lon;
	}
	
	public GeoLocation(double[] coords) {
		// A null array, or one without exactly two entries, leaves both coordinates at 0.0.
		if(coords != null && coords.length == 2)
		{
			this.Latitude = coords[0];
			this.Longitude = coords[1];
		}
	}
}

/*
 * Serializable address with id, street parts, name and coordinates; the four-argument constructor
 * sets only id, name and position, leaving the other text fields null.
 */
package zentaBex.Samcom.SICJsonProtocol.Objects;

import java.io.Serializable;

public class Address implements Serializable {
	public int AddressId;
	public String Description;
	public String City;
	public String StreetName;
	public String StreetNumber;
	public String Name;
	public double Latitude;
	public double Longitude;
	
	public Address(int addressId, String name, double lat, double lon)
	{
		this.AddressId = addressId;
		this.Name = name;
		this.Latitude = lat;
		this.Longitude = lon;
	}
	
	public Address() {
	}
	
	@Override
	public String toString(){
		// Returns only Name, so it yields null when no name is set.
		return this.Name;
	}
}

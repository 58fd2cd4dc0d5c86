package zentaBex.Samcom.SICJsonProtocol.Objects;

import java.util.ArrayList;
import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

import zentaBex.Samcom.SICJsonProtocol.CustomDateDeserializer;

/**
 * Bookings sort by TimePickupIntervalStart only, so sorting puts the earliest pickup first.
 */
public class Booking  implements Comparable<Booking>{
	/**
	 * String id for this booking 
	 */
	public String BookingNbr;
	/**
	 * Global booking id
	 */
	public int BookingId;
	/**
	 * Note about timetype information
	 */
	public String TimeType;
	/**
	 * Time interval start for the first part of the booking
	 */
	@JsonDeserialize(using=CustomDateDeserializer.class)
	public Date TimePickupIntervalStart;
	/**
	 * Time interval start for the second part of the booking
	 */
	@JsonDeserialize(using=CustomDateDeserializer.class)
	public Date TimeDropIntervalStart;
	/**
	 * Time interval endig for the first part of the booking
	 */
	@JsonDeserialize(using=CustomDateDeserializer.class)
	public Date TimePickupIntervalEnd;
	/**
	 * Time interval ending for the second part of the booking
	 */
	@JsonDeserialize(using=CustomDateDeserializer.class)
	public Date TimeDropIntervalEnd;
	/**
	 * Booking state, can be: Aktiv, Avbokad, Bomad, Påbörjad, Avslutad
	 */
	public BookingStates BookingState;
	/**
	 * The type of Seating the passenger wishes
	 */
	public String SeatingType;
	/**
	 * If the passenger needs any equipments
	 */
	public String Equipment;
	/**
	 * Information about what type of assistance they need from place of departure
	 */
	public String AssistanceFrom;
	/**
	 * Information about what type of assistance they need from where the ride will end
	 */
	public String AsssistanceTo;
	/**
	 * Information if there is any fee connected to this booking because of the type of assistance required 
	 */
	public String ServiceFee;
	/**
	 * The different jobs connected to this booking, this is a long list of jobs with both pickups and delivery
	 */
	public ArrayList<Job> Jobs;
	
	
	/**
	 * Jackson matches JSON text to these constant names, so renaming one changes which values are
	 * accepted.
	 */
	public enum BookingStates {
		Aktiv,
		Avbokad,
		Bomad,
		Påbörjad,
		Avslutad
	}


	/**
	 * Both bookings need TimePickupIntervalStart set, or NullPointerException is thrown. Equal
	 * starts compare as 0, whatever the other fields hold.
	 */
	@Override
	public int compareTo(Booking obj) {
		return this.TimePickupIntervalStart.compareTo(obj.TimePickupIntervalStart);
	}
	
}

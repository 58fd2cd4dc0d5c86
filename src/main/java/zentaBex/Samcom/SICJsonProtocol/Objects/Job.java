package zentaBex.Samcom.SICJsonProtocol.Objects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.joda.time.DateTime;

import zentaBex.Samcom.SICJsonProtocol.CustomDateDeserializer;

/**
 * Sent as JSON and also as Java serialized bytes through serialize and createJob. Changing fields
 * therefore changes the byte form that createJob must read.
 */
public class Job implements Serializable {
	/**
	 * Unqiue id for this job
	 */
	public long JobId;
	/**
	 * Id that an external code has set
	 */
	public long ExternalJobId;
	/**
	 * Job type, can be: Fordon, Linje, Gång
	 */
	public JobTypes JobType;

    /**
     * Currency
     */
    public String Currency;
	/**
	 * State of this job, can be: OPlanerad, Planerad, Bom,
		Påbörjad, Avslutad, Avbokad
	 */
	public JobStates JobState;
	/**
	 * Reference id for the booking that this job belongs to
	 */
	public int BookingId;
	/**
	 * String id for the booking that this job belongs to
	 */
	public String BookingNbr;
	/**
	 * String id for this booking 
	 */
	public String TransportId;
	/**
	 * Adress from object
	 */
	public Address AddressFrom;
	/**
	 * Adress to object
	 */
	public Address AddressTo;
	/**
	 * Type of seating for this job 
	 */
	public SeatingType SeatingType;
	/**
	 * Type of equipment needed for this job
	 */
	public String EquipmentString;
	/**
	 * Type of co-travelling for this job
	 */
	public String CoTravellersString;
    /**
     * Type of assistance for when walking to the vehicle
     */
    public Assistance AssistanceFrom;
    /**
     * Type of assistance for when walking from the vehicle
     */
    public Assistance AssistanceTo;
	/**
	 * Earliest time that the passenger requires to be picked
	 */
	@JsonDeserialize(using=CustomDateDeserializer.class)
	public Date TimePickupIntervalStart;
	/**
	 * Latest time the passenger requires to be picked if needed
	 */
	@JsonDeserialize(using=CustomDateDeserializer.class)
	public Date TimePickupIntervalEnd;
	/**
	 * Earliest time the passenger requires to be dropped off
	 */
	@JsonDeserialize(using=CustomDateDeserializer.class)
	public Date TimeDropIntervalStart;
	/**
	 * Latest time the passenger needs to be dropped off
	 */
	@JsonDeserialize(using=CustomDateDeserializer.class)
	public Date TimeDropIntervalEnd;
	/**
	 * Left out of JSON but still written by serialize, since it is not transient.
	 */
	@JsonIgnore
	public DateTime TimePickedUp;
	public boolean RequiresIdVerification;
	/**
	 * Also left out of JSON, yet kept in the byte form.
	 */
	@JsonIgnore
    public DateTime TimeDropped;
	/**
	 * Time type for pickup time
	 */
	public String TimeTypePickup;
	/**
	 * Time type for delivery time
	 */
	public String TimeTypeDrop;
	/**
	 * What time the take off should be negotiated to for this job
	 */
	@JsonDeserialize(using=CustomDateDeserializer.class)
	public Date TimePickupNegotiated;
	/**
	 * The estimated time that this job will be dropped off if all goes according to schedule 
	 */
	@JsonDeserialize(using=CustomDateDeserializer.class)
	public Date TimeDropEstimated;
	/**
	 * The latest time that the job need to be dropped off to keep the funding of this client 
	 */
	@JsonDeserialize(using=CustomDateDeserializer.class)
	public Date TimeDropLatest;
	/**
	 * The code that need to be typed in for the job to be started 
	 */
	public int StartCode;
	/**
	 * What the start code was that what used also for the remove of next jobs from the vehicle
	 */
	public int StartCodeUsed;
	/**
	 * Service fee connected to this job
	 */
	public double ServiceFee;
	/**
	 * Additional information from the central 
	 */
	public String Extra;
	/**
	 * Routine connected to this job
	 */
	public String Routine;
	/**
	 * If the job belongs to a line then its info will be here
	 */
	public String LineInfo;
	/**
	 * If the job belongs to a vehicle then its info will be here
	 */
	public String VehicleInfo;
	/**
	 * Information about the customer connected to this job
	 */
	public Customer Customer;
	/**
	 * The phone number connected to this job 
	 */
	public String ContactPhoneNumber;
	
	/**
	 * Jackson matches JSON text to these constant names, so renaming one changes which values are
	 * accepted. The same holds for JobStates.
	 */
	public enum JobTypes {
        Gång,Linje,Fordon
    }
	public enum JobStates {
		OPlanerad,
		Planerad,
		Bom,
		Påbörjad,
		Avslutad,
		Avbokad
	}
	
	/**
	 * Reads one Java-serialized Job from data. Every failure is printed and null is returned, so
	 * callers must check for null.
	 */
	public static Job createJob(byte[] data)
	{
		Job ret = null;
		
		ByteArrayInputStream bis = null;
		ObjectInput in = null;
		try {
			bis = new ByteArrayInputStream(data);
			in = new ObjectInputStream(bis);
			// If the stream holds another type, the ClassCastException is caught by the general
			// catch and null is returned.
			ret = (Job) in.readObject();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				bis.close();
				in.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return ret;
		
	}
	
	/**
	 * 
	 * @return The first part of the booking's pickup time with the following format (HH:MM-HH:MM) example (01:10-01:20)
	 */
	public String getPickupInterval()
	{
		// Joda treats a null Date as the current instant, so an unset time prints as now.
		DateTime firstJobPickupIntervalStart = new DateTime(this.TimePickupIntervalStart);
		DateTime firstJobPickupIntervalEnd = new DateTime(this.TimePickupIntervalEnd);
		
		String pickupTimeString;
		// equals compares full instants. 01:10 and 01:10 give "01:10", while 01:10:00 and 01:10:30
		// give "01:10-01:10".
		if(firstJobPickupIntervalStart.equals(firstJobPickupIntervalEnd))
		{
			pickupTimeString = firstJobPickupIntervalStart.toString("HH:mm");
		}
		else
		{
			pickupTimeString = firstJobPickupIntervalStart.toString("HH:mm") + "-" + firstJobPickupIntervalEnd.toString("HH:mm");
		}
		
		return pickupTimeString;
	}
	
	/**
	 * 
	 * @return The second part of the booking's dropoff time with the following format (HH:MM-HH:MM) example (01:10-01:20)
	 */
	public String getDropInterval()
	{
		// The same null and equality rules as getPickupInterval apply.
		DateTime dropIntervalStart = new DateTime(this.TimeDropIntervalStart);
		DateTime dropIntervalEnd = new DateTime(this.TimeDropIntervalEnd);
		
		String timeString;
		if(dropIntervalStart.equals(dropIntervalEnd))
		{
			timeString = dropIntervalStart.toString("HH:mm");
		}
		else
		{
			timeString = dropIntervalStart.toString("HH:mm") + "-" + dropIntervalEnd.toString("HH:mm");
		}
		
		return timeString;
	}
	
	/**
	 * Writes this Job with Java serialization. Every referenced type must stay Serializable, or
	 * writeObject throws, the trace is printed and null is returned.
	 */
	public byte[] serialize()
	{
		byte[] yourBytes = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out = null;
		try {
		  
		  out = new ObjectOutputStream(bos);   
		  out.writeObject(this);
		  yourBytes = bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
		  try {
		    out.close();
		    bos.close();
		  } catch (IOException ex) {
				  ex.printStackTrace();
		  }
		}
		
		return yourBytes;
	}

	/**
	 * Gives the negotiated pickup time and customer name, for example "08:15 Firstname Lastname".
	 * Without a time the result starts with a space, and with neither part it is "".
	 */
	@Override
	public String toString()
	{
		String ret = "";
		if(this.TimePickupNegotiated != null)
		{
			ret += new DateTime(this.TimePickupNegotiated).toString("HH:mm");
		}
		
		if(this.Customer != null)
		{
			ret += " " + this.Customer.Firstname + " " + this.Customer.Lastname;
		}
		
		return ret;
	}
	
	
	
}

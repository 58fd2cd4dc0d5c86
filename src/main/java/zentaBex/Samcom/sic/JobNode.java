/*
 * Holds one timed stop of a job, such as a pickup or drop, with its address, customer name and
 * time, and sorts stops by that time. It can be built from loose values or taken from a Job.
 * compareTo orders stops by dateTime, so every node being sorted needs a non-null dateTime.
 */
package zentaBex.Samcom.sic;

import java.io.Serializable;
import java.util.Date;

import zentaBex.Samcom.SICJsonProtocol.Objects.Address;
import zentaBex.Samcom.SICJsonProtocol.Objects.Job;

public class JobNode implements Comparable, Serializable
{
	public enum JobNodeTypes { Pickup, Drop, Via, PausStart, PausEnd, RouteInfo  }
        
	long jobId, extJobId;
	String customerName;
	Address address;
	Date dateTime, dateTimeLatestArrival;		// dateTimeLatestArrival only set for "Drop"
	JobNodeTypes jobNodeType;

    String miscString;

	public JobNode(long jobId_, long extJobId_, String customerName_, Address address_, Date dateTime_,
			JobNodeTypes jobNodeType_, Date dateTimeLatestArrival_)
	{
		jobId = jobId_;
		extJobId = extJobId_;
		customerName = customerName_;
		address = address_;
		dateTime = dateTime_;
		jobNodeType = jobNodeType_;

        // The latest arrival time is kept only for Drop nodes and stays null for every other type.
        if(jobNodeType == JobNodeTypes.Drop)
            dateTimeLatestArrival = dateTimeLatestArrival_;
	}	
	//endr ctor
	
	public JobNode(Job j, JobNodeTypes jobNodeType_)
	{
		jobId = j.JobId;
		extJobId = j.ExternalJobId;
		customerName = j.Customer.Firstname + " " + j.Customer.Lastname;
		jobNodeType = jobNodeType_;
		
		// Only Pickup reads the pickup fields; every other type, Via and the pause types included,
		// takes the drop address and times.
		if(jobNodeType_ == JobNodeTypes.Pickup)
		{
			address = j.AddressFrom;
			dateTime = j.TimePickupNegotiated;
		}
		else		// drop
		{
			address = j.AddressTo;
			dateTime = j.TimeDropEstimated;
            dateTimeLatestArrival = j.TimeDropLatest;
		}
	}
	//endr ctor
        
	@Override
	public int compareTo(Object another)
	{
		int i = 0;

        JobNode n = (JobNode)another;

        if(n != null)
        {
            // On equal times a Pickup sorts before any other type, so a pickup and a drop at 08:00
            // give pickup first. Two pickups, or two non-pickups, at the same time compare as 0.
            if(dateTime.equals(n.dateTime) == true)
            {
                // both same date/time. make sure pickup comes before drop when both node at same time
                if(jobNodeType == JobNodeTypes.Pickup && n.jobNodeType != JobNodeTypes.Pickup)
                    i = -1;
                else if(jobNodeType != JobNodeTypes.Pickup && n.jobNodeType == JobNodeTypes.Pickup)
                    i = 1;
            }
            else
                i = dateTime.compareTo(n.dateTime);
        }

        return i;
    }
}
//endc

package zentaBex.Samcom.SICJsonProtocol.Objects;

import java.io.Serializable;

/**
 * Referenced by Job, so it must stay Serializable for Job.serialize. Job.toString prints Firstname
 * and Lastname, showing "null" when they are unset.
 */
public class Customer implements Serializable{
	/** Id of the customer **/
	public int Id;
	/**First name of customer**/
	public String Firstname;
	/*Last name of customer*/
	public String Lastname;
	/*Username of customer*/
	public String Username;
	/*Access rights of customer*/
	public String AccessRights;
	/*Email of customer*/
	public String Email;
	/*Contact Phone of customer*/
	public String PhoneNumber;
	
	
	
	public Customer()
	{
		
	}
}

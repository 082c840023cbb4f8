/*
 * Holds an address, timestamp, type, body and a status that starts at zero, all as public fields.
 */
package aldaren.model;

public class SmsDraft 
{

	public String address;
	public long date;
	public short type;
	public String body;
	public  int status=0;
	
	
}

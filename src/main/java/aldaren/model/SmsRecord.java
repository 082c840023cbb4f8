/*
 * Holds the same message fields as SmsMessage2, with its selected flag also exposed through a
 * getter and a setter.
 */
package aldaren.model;

public class SmsRecord 
{
	public int id;
	public int threadId;
	public String address;
	public String body;
	public long date;
	public short type;
	
	public int selected;

	public int getSelected() {
		return selected;
	}
	public void setSelected(int selected) {
		this.selected = selected;
	}
	
	
}

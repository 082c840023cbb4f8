/*
 * Holds one message's ids, address, body, date and type, plus a selected flag; restoreMessages
 * restores a message only when this flag is above zero.
 */
package aldaren.model;

public class SmsMessage2 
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

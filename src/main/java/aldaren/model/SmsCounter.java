package aldaren.model;

public class SmsCounter 
{
/**
 * checked is a boxed Byte, so unlike the int fields it can hold null.
 */
public Byte checked = 0;
public int count = 0;
public int position = 0;
}

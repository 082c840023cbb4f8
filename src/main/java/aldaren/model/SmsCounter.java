/*
 * Holds a Byte flag and two int counters, all starting at zero.
 */
package aldaren.model;

public class SmsCounter 
{
public Byte checked = 0;
public int offset = 0;
public int size = 0;
}

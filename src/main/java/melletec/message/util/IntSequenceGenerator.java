/*
 * Hands out increasing int ids under one lock; each call pre-increments, so a fresh generator
 * first returns 1.
 */
package melletec.message.util;

public class IntSequenceGenerator
{
	private int lastSequenceId;
	
	public IntSequenceGenerator()
	{
	}
	
	public synchronized int getNextSequenceId()
	{
		return ++lastSequenceId;
	}
	
	public synchronized int getLastSequenceId()
	{
		return lastSequenceId;
	}
	
	public synchronized void setLastSequenceId(int l)
	{
		lastSequenceId = l;
	}
}

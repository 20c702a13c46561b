/*
 * Holds a point in time as a long count of microseconds, built from the millisecond clock, so its
 * resolution is 1 ms (always a multiple of 1000 when fresh). The arithmetic methods change this
 * object and return it for chaining, so any other holder of the same object sees the change.
 */
package com.telnobex;

import java.text.DateFormat;
import java.util.Date;

public class ZTime
{
	public long ticks;

	public ZTime()
	{
		ReNew();
	}

	public ZTime(long time)
	{
		ticks = time;
	}
	
	public void ReNew()
	{
		// For example, 5 ms on the clock becomes 5000 ticks.
		ticks = System.currentTimeMillis() * 1000;
	}

	public static long GetMillis()
	{
		return System.currentTimeMillis();
	}
		
	public long GetTimestamp()
	{
		return ticks;
	}
	
	public long Int64()
	{
		return ticks;
	}

	/**
	 * The result is positive when this time is later than T.
	 */
	public ZTimeIntervalMicroSeconds MicroSecondsFrom(ZTime T)
	{
		return new ZTimeIntervalMicroSeconds(ticks - T.ticks);
	}

	public ZTime minus(ZTime T)
	{
		this.ticks -= T.ticks;
		return this;
	}

	public ZTime minus(ZTimeIntervalMicroSeconds T)
	{
		this.ticks -= T.microseconds;
		return this;
	}

	public ZTime plus(int MicroSeconds)
	{
		this.ticks += MicroSeconds;
		return this;
	}
	 
	public ZTime current_plus(int MicroSeconds)
	{
		// Resets to the current time before adding, so earlier ticks are discarded.
		this.ReNew();
		this.ticks += MicroSeconds;
		return this;
	}
	
	public ZTime set(ZTime T)
	{
		this.ticks = T.ticks;
		return this;
	}
	
    /**
     * Returns the current date and time in the locale's short format, or an empty string if
     * creating the formatter throws.
     */
    static public String getDate()
    {
        String s = "";
        Date date;
        DateFormat dateFormat;
        try
        {
        	date = new Date();
        	dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        }
        catch(Throwable e)
        {
        	return s;
        }
        s = dateFormat.format(date);
        return s;
    }

}

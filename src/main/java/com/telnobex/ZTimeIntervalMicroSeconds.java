/*
 * Holds a signed microsecond difference, as returned by ZTime.MicroSecondsFrom and subtracted by
 * ZTime.minus.
 */
package com.telnobex;

public class ZTimeIntervalMicroSeconds
{
	long microseconds;

    public ZTimeIntervalMicroSeconds(long T)
    {
		microseconds = T;
	}

    public long Int64()
    {
    	return microseconds;
    }
    
}

package com.telnobex;

public class ZAdaptiveDelay {
	public ZTime time = new ZTime();
	
	public ZAdaptiveDelay()
	{
	}
	
	public void Delay(long DelayInterval)
	{
		ZTime curtime = new ZTime();
		// sleep only for the part of the interval not yet elapsed since the last call
		long delay = DelayInterval - (curtime.GetTimestamp() - time.GetTimestamp());
		if (delay > 0)
			ZThread.Sleep((int)(delay / 1000));
		
		// Resets the reference time so the next call measures from here.
		time.ReNew();
	}
}

/*
 * A named one-shot or repeating deadline that only fires when polled. setTrigger arms it relative
 * to now, and check fires the callback once the deadline has passed. The enabled and repeat flags
 * decide whether the timer fires again.
 */
package com.telnobex;

public class ZTimer
{
	public ZTime next_trigger = null;
	public boolean enabled = false;
	public boolean repeat = false;
	public int period = 0;
    public String name = "unnamed";

    public ZTimerTrigger callback = null;
	
	public ZTimer(String Name)
	{
		name = Name;
	}

	public void setRepeat(boolean R)
	{
		repeat = R;
	}
		
	public void setTrigger(int After, ZTimerTrigger Callback)
	{
		callback = Callback;
		setTrigger(After);
	}

	/**
	 * After is in microseconds, because it is added to ZTime ticks. This resets repeat to false,
	 * so call setRepeat(true) after setTrigger, not before.
	 */
	public void setTrigger(int After)
    {
		if(next_trigger == null)
			next_trigger = new ZTime();
		
		next_trigger.current_plus(After);
        period = After;
		repeat = false;
		enabled = true;
    }
	
	public boolean check()
	{
		if(!enabled)
            return false;

        ZTime curtime = new ZTime();
        // The current time must be strictly past the deadline; for example, setTrigger(2000000)
        // fires at the first check more than 2 s later.
        if(curtime.GetTimestamp() - next_trigger.GetTimestamp() > 0)
        {
        	if(repeat)
        		next_trigger = curtime.plus(period);
        	else
        		enabled = false;	
        		
			// The callback runs after the timer has been rescheduled or disabled, so it can re-arm
			// the timer with setTrigger.
			if(callback != null)
				callback.onTrigger(curtime, name, this);
        		
        	return true;
        }
        
        return false;
    }
}

/*
 * Keeps named ZTimers in a Hashtable and polls all of them once a second from a java.util.Timer
 * background thread, so timers fire up to about a second late. The ZMutex serialises map access
 * between that thread and callers of getTimer and removeTimer.
 */
package com.telnobex;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class ZTimerManager
{
    public Hashtable<String, ZTimer> timers = new Hashtable<String, ZTimer>();
    public ZMutex semaphore = new ZMutex();
    private Timer system_timer = new Timer();
    
    public ZTimerManager()
    {
    	// The first check runs after 1000 ms and then every 1000 ms; at a fixed rate, delayed runs
    	// are caught up.
    	system_timer.scheduleAtFixedRate(new TimerTask() {
    							             @Override
    							             public void run() {
    							            	 ZTimerManager.this.check();
    							              }
    						            }, 1000, 1000);
    }

    /**
     * Stops future checks; a check already running finishes.
     */
    public void close()
    {
    	system_timer.cancel();
    }

    /**
     * Creates an unarmed timer on first use; later calls with the same name return the same
     * object.
     */
    public ZTimer getTimer(String TimerName)
    {
        semaphore.Wait();
		ZTimer t = timers.get(TimerName);
		if(t == null)
		{
			t = new ZTimer(TimerName);
			timers.put(TimerName, t);
		}
		semaphore.Signal();
		return t;
    }

    public ZTimer removeTimer(String TimerName)
    {
		semaphore.Wait();
		ZTimer t = timers.remove(TimerName);
		semaphore.Signal();
		return t;
    }

    /**
     * Callbacks run on the background timer thread while the lock is held, so a callback that
     * calls getTimer or removeTimer on this manager blocks forever.
     */
    public int check()
    {
    	String timer_name;		
        semaphore.Wait();
        
		Iterator<String> iter = timers.keySet().iterator();
		int triggered_timers = 0;
		while(iter.hasNext())
		{
			timer_name = iter.next();
			ZTimer timer = timers.get(timer_name);
			if(timer.check())
				triggered_timers++;
		}
		semaphore.Signal();
		return triggered_timers;
    }

}

/*
 * Implements a non-reentrant binary lock on the object's monitor, using the inuse flag. Wait
 * blocks until the flag is clear and then sets it. Signal clears the flag and wakes one waiter.
 * The timed Wait gives up after a deadline. Nothing records which thread holds the lock, so any
 * thread may Signal, and a thread that calls Wait twice without a Signal blocks on itself.
 */
package com.telnobex;

public class ZMutex
{
    protected boolean inuse;    // true when resource is in use

    public ZMutex()
    {
        inuse = false;
    }

    public void Wait()
    {
    	// If the thread was already interrupted, this clears the interrupt status and returns
    	// without taking the lock.
    	if(Thread.interrupted())
    		return;
    	
        synchronized(this)
        {
            try
            {
                while(inuse)
                    wait();
                inuse = true;
            }
            catch(InterruptedException ex)
            {
                // Passes the wakeup on to another waiter, in case this interrupted thread had
                // received the only notify.
                notify();
                System.out.println("Mutex::Wait() exception: " +ex.getMessage());
                return;
            }
            return;
        }
    }

    public synchronized void Signal()
    {
        inuse = false;
        notify();
    }

    /**
     * Returns true once the lock is taken. Returns false on interrupt, on timeout, or at once when
     * the lock is busy and msecs is zero or negative.
     */
    public boolean Wait(long msecs)
    {
        if(Thread.interrupted())
            return false;
        synchronized(this)
        {
            if(!inuse)
            {
                inuse = true;
                return true;
            }
            long waitTime = msecs;
            if(waitTime <= 0L)
                return false;
            long start = System.currentTimeMillis();
            try
            {
                do
                {
                    wait(waitTime);
                    if(!inuse)
                    {
                        inuse = true;
                        return true;
                    }
                    // The wait can end early because of a notify that another thread won, or a
                    // spurious wakeup, so only the remaining time is waited. For example, with
                    // msecs 500 and a wake at 200 ms, it waits 300 more.
                    waitTime = msecs - (System.currentTimeMillis() - start);
                } while(waitTime > 0L);
                return false;
            }
            catch(InterruptedException ex)
            {
                notify();
                System.out.println("Mutex::Wait(" + msecs + ") exception: " +ex.getMessage());
                return false;
            }
        }
    }
}

/*
 * Base thread whose Main runs only after Resume. Terminate sets the public terminate flag and
 * interrupts the thread, so Main can stop by polling that flag. WaitForTermination joins a thread
 * that was resumed but not terminated.
 */
package com.telnobex;

abstract public class ZThread extends Thread
{
	int status;
	public String name;
	public boolean terminate = false;

	public ZThread()
	{
		name = "?";
		status = 0;
	}

	public ZThread(int Priority, String Name)
	{
		super(Name);

		setPriority(Priority);
		name = Name;
		status = 0;
	}

	/**
	 * Resume sets status before start(), so this polling loop normally exits at once.
	 */
	public void run()
	{
		while(this.status == 0)
			Sleep(100);

		Main();
	}

	
	abstract public void Main();
	
	/**
	 * Interruptions are swallowed, and the thread's interrupt status ends up cleared.
	 */
	public static void Sleep(int S)
	{
        try
        {
        	Thread.sleep(S);
        }
        catch(Throwable e)
        {
        }
	}
		
	public void Resume()
	{
		status = 1;
		this.start();
	}

	public void Terminate()
	{
		status = 2;
		terminate = true;
		this.interrupt();
	}
	
    public boolean WaitForTermination()
    {
		terminate = true;
		
    	// Returns true without joining when the thread was never resumed, or after Terminate has
    	// set status to 2.
    	if(status == 0)
    		return true;
    	if(status == 1)
    		try
    		{
    			this.join();
    		}
    		catch(Throwable e)
    		{
    			return false;
    		}
    	return true;
    }

}

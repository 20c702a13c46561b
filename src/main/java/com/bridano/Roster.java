/*
 * Keeps a roster of items keyed by JID in a static table that every instance shares, plus two sets
 * ordered by a comparator built from the activity. Adding or removing an item marks the roster
 * dirty, a timestamp records the last refresh, and the starred set can be saved as one string.
 */
package com.bridano;

import com.telnobex.ZMutex;
import com.telnobex.ZTime;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

public class Roster
{
	public static Hashtable<String, RosterItem> _data = new Hashtable<String, RosterItem>();
	public static TreeSet<String> _starr = null;
	public static TreeSet<String> _conflist = null;

	private ZMutex semaphore = new ZMutex();

	public boolean dirty = false;

	public ZTime last_update = new ZTime();

	public Bridano activity = null;
	
	public Roster(Bridano Act)
	{
		activity = Act;		
		// Each new Roster replaces both static sets, dropping their earlier contents.
		_starr = new TreeSet<String>(new RosterItem.RosterComparator(activity));
		_conflist = new TreeSet<String>(new RosterItem.RosterComparator(activity));
	}
	
	public void Wait() 
	{
		semaphore.Wait();
	}	
	
	public void Signal() 
	{
		semaphore.Signal();
	}

	public int size()
	{
		return _data.size();
	}
	
	public RosterItem getItem(String key)
	{
		return _data.get(key);
	}
	
	public void addItem(String JID, RosterItem Item)
	{
		_data.put(JID, Item);
		dirty = true;
		
	}
	
	public void removeItem(String JID)
	{
		_data.remove(JID);
		dirty = true;				
	}

	public boolean needsUpdate()
	{
		ZTime curtime = new ZTime();
		
		// True only when the timestamp gap exceeds 3,000,000, so a gap of exactly that size
		// returns false.
		if ((curtime.GetTimestamp() - last_update.GetTimestamp())>3*1000*1000)
		{
			return true;
		}

		return false;
	}
	
	public void setUpdated()
	{
		last_update = new ZTime();
	}
	
	public String SaveStarrToString()
	{
		String starrs = "";
	    Iterator<String> iter;
	    iter = _starr.iterator();

	    while(iter.hasNext())
	    {

			String key = iter.next();

			{
				// Joins keys with single spaces in comparator order, and an empty set yields an
				// empty string.
				if (starrs.length()>0)
				{
					starrs += " " + key;
				}else
				{
					starrs = key;
				}
			}
	    }
	    
	    return starrs;		
	}

}

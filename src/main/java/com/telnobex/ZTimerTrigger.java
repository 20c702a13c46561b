/*
 * Callback that ZTimer.check invokes with the check time, the timer's name and the timer itself,
 * after the timer has been disabled or rescheduled.
 */
package com.telnobex;

public abstract class ZTimerTrigger
{
	public abstract void onTrigger(ZTime curtime, String timerName, ZTimer timer);
}

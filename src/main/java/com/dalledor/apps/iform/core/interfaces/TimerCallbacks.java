/*
 * Callback pair that starts the timer thread, and stops it for a given active ZCTimer.
 */
package com.dalledor.apps.iform.core.interfaces;

import com.dalledor.apps.iform.core.widget.ZCTimer;

public interface TimerCallbacks {
	public void startTimerThread();
	public void stopTimerThread(ZCTimer activeTimer);
}

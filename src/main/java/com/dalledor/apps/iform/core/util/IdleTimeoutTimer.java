/*
 * A countdown that calls the callback once the delay has passed, with a 1000 ms tick that does
 * nothing. startTimer cancels and restarts any running countdown, and stopTimer cancels it.
 */
package com.dalledor.apps.iform.core.util;

import android.os.CountDownTimer;

import com.dalledor.apps.iform.core.interfaces.IdleTimeoutCallback;

/**
 * Manejo del Timer de Seguridad
 */
public class IdleTimeoutTimer extends CountDownTimer 
{
	private boolean mIsRunning;
	private boolean mIsEs;
	private IdleTimeoutCallback mCallback;
	private long mTimeoutDelay;
	
	public IdleTimeoutTimer(IdleTimeoutCallback callbackMethod, boolean esAplicacion, long timeoutDelay) 
	{
        super(timeoutDelay, 1000);
        mCallback = callbackMethod;
        mTimeoutDelay = timeoutDelay;
        mIsEs = esAplicacion;
    }
	
	@Override
	public void onTick(long millisUntilFinished) 
	{}

	@Override
	public void onFinish() 
	{
		mIsRunning = false;
		mCallback.onTimerFinished();
	}
	
	public boolean startTimer()
	{
		if(mIsRunning)
		{
			cancel();
			mIsRunning = false;
		}

		// Starts only when the flag is true and the delay is neither 0 nor -1000; otherwise
		// startTimer returns false.
		if ((mTimeoutDelay != 0) && (mTimeoutDelay!=-1000) && (mIsEs == true))
		{
			start();
			mIsRunning = true;
		}

		return mIsRunning;
	}

	public void stopTimer()
	{
		cancel();
		mIsRunning = false;
	}
}

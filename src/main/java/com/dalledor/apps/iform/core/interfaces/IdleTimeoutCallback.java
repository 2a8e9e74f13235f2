package com.dalledor.apps.iform.core.interfaces;

/**
 * Receives the results of the idle timeout timer and of the password dialog it shows.
 */
public interface IdleTimeoutCallback {
	
	/***
	 * Method will be called when "TimeoutTimer" will be created, executed and finished after time with no user interaction, system shutted down or user was logged out. **/
	
	public void onTimerFinished();
	
	/***
	 * Method will be called when "TimeoutTimer" will be created and after specified time password dialog will be shown to the user. **/
	
	public void onDialogClosed(boolean isLoginSuccessful, String failedLoginErrorMessage);
	
	/**
	 * Called once the user has made ten invalid password attempts.
	 */
	public void onTenInvalidAttempts();
}

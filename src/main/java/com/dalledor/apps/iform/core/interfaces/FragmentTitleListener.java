package com.dalledor.apps.iform.core.interfaces;

/**
 * Lets an attached fragment pass the action bar title to its activity.
 */
public interface FragmentTitleListener {
	
	/***
	 * Method will be called, when new fragment is attached to the corresponding activity. Activity that listens this event will have opportunity to change the title of ActionBar. 
	 * @param title  New title name **/
	
	public void setFragmentTitle(String title);
}

package com.dalledor.apps.iform.core.interfaces;

/**
 * Lets a fragment tell its listeners that it is leaving its activity, so they can release it.
 */
public interface FragmentDetachedListener {
	
	/***
	 * Method will be called by a "ZCFragment" in its "onDetach()" method to notify that it is about to be detached from the "activity". So, all the "listeners" binded to the "fragment" can be released now.
	 */
	
	public void onFragmentDetached();
}

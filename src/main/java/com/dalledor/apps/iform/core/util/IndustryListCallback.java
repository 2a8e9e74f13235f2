/*
 * A single callback method that receives an ArrayList of strings.
 */
package com.dalledor.apps.iform.core.util;

import java.util.ArrayList;

public interface IndustryListCallback 
{
	void onIndustriesDownLoaded(ArrayList<String> results);
}

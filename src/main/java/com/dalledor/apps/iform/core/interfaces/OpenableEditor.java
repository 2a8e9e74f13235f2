/*
 * Contract for objects that can build an Intent, from a given Context, to open their editor.
 */
package com.dalledor.apps.iform.core.interfaces;

import android.content.Context;
import android.content.Intent;

public interface OpenableEditor {

	public Intent getEditorIntent(Context c);
	
}

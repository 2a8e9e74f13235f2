/*
 * An empty interface that declares no methods for implementers.
 */
package com.dalledor.apps.iform.core.widget;

public interface OnPathListener
{



}

/*
 * Wraps a private list of objects whose only exposed operation is clearing it.
 */
package com.dalledor.apps.iform.core.widget;

import java.util.ArrayList;

public class PathNode
{

    private ArrayList<Object> PathList = new ArrayList<>();

    public void clearList()
    {
        PathList.clear();
    }

}

/*
 * Records a named event with integer-valued parameters keyed by string.
 */
package com.evnevia.iform.apps.commonresources;

import java.util.Map;

public interface Analytics {

    void logEvent(String name, Map<String, Integer> params);

}

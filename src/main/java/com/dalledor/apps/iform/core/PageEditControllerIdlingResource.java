/*
 * Wraps one shared Espresso counting idling resource so page-edit code can mark work as started
 * and finished; tests wait while the count is above zero.
 */
package com.dalledor.apps.iform.core;

import androidx.test.espresso.idling.CountingIdlingResource;

/**
 * Espresso idling resource counter for page editing
 */

public class PageEditControllerIdlingResource {

    private static CountingIdlingResource sCountingIdlingResource = new CountingIdlingResource("PageEditIdlingResource");

    public static void increase() {
        sCountingIdlingResource.increment();
    }

    public static void decrease() {
        sCountingIdlingResource.decrement();
    }
}

/*
 * Holds a shared fixed-size list of five integer codes named media types.
 */
package com.dalledor.apps.iform.core.data;

import java.util.Arrays;
import java.util.List;

public class ZCTypes {

    public static final List<Integer> mediaTypes = Arrays.asList(
            11,
            28,
            12,
            13,
            52
    );
}

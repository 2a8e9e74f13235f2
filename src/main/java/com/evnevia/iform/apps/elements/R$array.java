/*
 * Holds one constant integer identifier referring to the font_names array resource.
 */
package com.evnevia.iform.apps.elements;

public final class R$array {
    public static final int font_names = 2130903049;
}

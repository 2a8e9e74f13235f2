/*
 * Three load-state constants; no fields or behaviour are defined here.
 */
package com.dalledor.apps.iform.core.data;

public enum LoadType
{
    NOT_LOADED,
    LOADED_CONDITION,
    LOADED_ALL
}

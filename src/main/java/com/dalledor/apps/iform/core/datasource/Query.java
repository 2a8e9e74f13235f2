package com.dalledor.apps.iform.core.datasource;

/**
 * Marker interface for queries.
 */
public interface Query {
}

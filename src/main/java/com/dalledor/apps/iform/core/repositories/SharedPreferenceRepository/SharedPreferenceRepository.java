/*
 * Contract for a key-value preference store: save any value under a key, read it back as a string,
 * long or boolean, or remove it.
 */
package com.dalledor.apps.iform.core.repositories.SharedPreferenceRepository;

public interface SharedPreferenceRepository {
    void savePreference (String key, Object value);
    String getString (String key);
    long getLong(String key);
    boolean getBoolean (String key);
    void removePreference(String key);
}

package com.bm.xchange.toolkit.cli.remote.http.client;

import java.util.Map;
import java.util.Set;

/**
 * Checks property values and puts the acceptable ones into a property map. Both methods return
 * true when the value went into the map, and throw InvalidInputException for a bad value.
 */
public interface ClientPropertyService {

    /**
     * propKey is the property an option stands for, or null for an option with no property.
     */
    boolean addOptionsToPropertyMap(String propKey, String value, Map<String, String> props);

    boolean addToPropertyMap(String key, String value, Set<String> keysToReadFromUser, Map<String, String> props);
}

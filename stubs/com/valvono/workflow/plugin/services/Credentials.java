/*
 * Holds each server's values by id and returns just the requested keys.
 */
package com.valvono.workflow.plugin.services;

import com.valvono.events.model.ManagedObjectReference;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's credential store: the stored values of each management server.
 */
public class Credentials {

    private final Map<Long, Map<String, Object>> stored = new HashMap<>();

    public void put(ManagedObjectReference server, Map<String, Object> values) {
        stored.put(server.getId(), values);
    }

    public Map<String, Object> getServerCredentials(ManagedObjectReference server, String... keys) {
        Map<String, Object> values = new HashMap<>();
        for (String key : keys) {
            values.put(key, stored.get(server.getId()).get(key));
        }
        return values;
    }
}

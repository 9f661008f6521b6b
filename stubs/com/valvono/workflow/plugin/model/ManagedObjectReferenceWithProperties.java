package com.valvono.workflow.plugin.model;

import com.valvono.events.model.ManagedObjectReference;
import com.valvono.events.model.ManagedObjectType;

import java.util.Map;

/**
 * Stand-in for the host's object reference that carries the properties asked of the object model.
 */
public class ManagedObjectReferenceWithProperties extends ManagedObjectReference {

    private final Map<String, Object> properties;

    public ManagedObjectReferenceWithProperties(long id, ManagedObjectType type, String displayName, Map<String, Object> properties) {
        super(id, type, displayName);
        this.properties = properties;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}

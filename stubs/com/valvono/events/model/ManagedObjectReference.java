package com.valvono.events.model;

/**
 * Stand-in for the host's reference to a managed object: its id, type and display name.
 */
public class ManagedObjectReference {

    private final long id;
    private final ManagedObjectType type;
    private final String displayName;

    public ManagedObjectReference(long id, ManagedObjectType type, String displayName) {
        this.id = id;
        this.type = type;
        this.displayName = displayName;
    }

    public long getId() {
        return id;
    }

    public ManagedObjectType getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return type + " " + displayName + " (#" + id + ")";
    }
}

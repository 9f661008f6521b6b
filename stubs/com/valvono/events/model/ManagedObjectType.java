package com.valvono.events.model;

/**
 * Stand-in for the host's object types: the two the plug-in names and those the runner's inventory
 * needs.
 */
public enum ManagedObjectType {
    VIRTUALMACHINE, VIRTUAL_MACHINE_SNAPSHOT, MANAGEMENT_SERVER, REGION, RESOURCE_GROUP, WORKFLOW
}

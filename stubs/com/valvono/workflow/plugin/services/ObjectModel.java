package com.valvono.workflow.plugin.services;

import com.valvono.events.model.ManagedObjectReference;
import com.valvono.events.model.ManagedObjectType;
import com.valvono.workflow.plugin.model.FilteringCriterion;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.SortingCriterion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Stand-in for the host's object model: an in-memory inventory of managed objects and their
 * properties. It also stands in for VMware's own inventory of VM snapshots.
 */
public class ObjectModel {

    private final List<ManagedObjectReferenceWithProperties> objects = new ArrayList<>();
    private long nextId = 1;

    public ManagedObjectReferenceWithProperties add(ManagedObjectType type, String name, Map<String, Object> properties) {
        ManagedObjectReferenceWithProperties object = new ManagedObjectReferenceWithProperties(nextId++, type, name, new HashMap<>(properties));
        objects.add(object);
        return object;
    }

    public void remove(ManagedObjectReference ref) {
        objects.removeIf(o -> o.getId() == ref.getId());
    }

    public ManagedObjectReferenceWithProperties get(long id) {
        return objects.stream().filter(o -> o.getId() == id).findFirst().orElseThrow();
    }

    /**
     * Returns the object with only the given properties.
     */
    public ManagedObjectReferenceWithProperties getObject(ManagedObjectReference ref, String... properties) {
        ManagedObjectReferenceWithProperties object = get(ref.getId());
        Map<String, Object> wanted = new HashMap<>();
        for (String property : properties) {
            wanted.put(property, object.getProperty(property));
        }
        return new ManagedObjectReferenceWithProperties(object.getId(), object.getType(), object.getDisplayName(), wanted);
    }

    /**
     * Returns the objects of the type whose properties equal every filter's value, sorted, from the
     * first-th one (counted from 1), count of them or all when count is -1.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<ManagedObjectReference> getObjects(ManagedObjectType type, int first, int count,
                                                   List<SortingCriterion> sorts, List<FilteringCriterion> filters) {
        Comparator<ManagedObjectReferenceWithProperties> order = (a, b) -> 0;
        for (SortingCriterion sort : sorts) {
            Comparator<ManagedObjectReferenceWithProperties> byProperty = Comparator.comparing(o -> (Comparable) o.getProperty(sort.property()));
            order = order.thenComparing(sort.descending() ? byProperty.reversed() : byProperty);
        }
        return objects.stream().filter(o -> o.getType() == type)
                .filter(o -> filters.stream().allMatch(f -> Objects.equals(o.getProperty(f.property()), f.value())))
                .sorted(order).skip(first - 1).limit(count < 0 ? Long.MAX_VALUE : count)
                .collect(Collectors.toList());
    }
}

package com.valvono.workflow.plugin.model;

/**
 * Stand-in for the host's sort order of an object query: a property, ascending unless descending.
 */
public record SortingCriterion(String property, boolean descending) {
}

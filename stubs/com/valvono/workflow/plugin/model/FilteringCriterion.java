package com.valvono.workflow.plugin.model;

/**
 * Stand-in for the host's filter of an object query: a property compared with a value. The
 * stand-in object model knows only the EQUALS operator.
 */
public record FilteringCriterion(String property, Object value, String operator) {
}

package com.valvono.workflow.plugin.model;

import java.util.Map;

/**
 * Stand-in for the host's step configuration: the values a user set on the step, by key.
 */
public class WorkflowStepConfig {

    private final Map<String, String> data;

    public WorkflowStepConfig(Map<String, String> data) {
        this.data = data;
    }

    public String getDataAsString(String key, String defaultValue) {
        return data.getOrDefault(key, defaultValue);
    }

    public boolean getDataAsBoolean(String key, boolean defaultValue) {
        String value = data.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}

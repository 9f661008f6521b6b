package com.valvono.workflow.plugin;

import com.valvono.events.model.ManagedObjectReference;
import com.valvono.events.model.ValvonoException;

import java.util.Collection;
import java.util.Map;

/**
 * Stand-in for the host's plug-in task: work a step queues with the task service, and its result.
 */
public interface StepPluginTask {

    String getTaskName();

    WorkflowTaskResult execute() throws ValvonoException;

    Map<ManagedObjectReference, Boolean> getLockableResources();

    Collection<? extends ManagedObjectReference> getRelatedObjects();

    /**
     * The outcome of a task: a result code (0 for success), whether it succeeded and its message.
     */
    record WorkflowTaskResult(String id, int code, boolean success, String message, String details) {
    }
}

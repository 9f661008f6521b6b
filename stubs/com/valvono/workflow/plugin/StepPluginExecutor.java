/*
 * Abstract step base whose six service fields the runner fills in before it calls executeStep;
 * isValidTarget here accepts every target.
 */
package com.valvono.workflow.plugin;

import com.valvono.events.model.ManagedObjectReference;
import com.valvono.events.model.ValvonoException;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;
import com.valvono.workflow.plugin.services.Credentials;
import com.valvono.workflow.plugin.services.Labels;
import com.valvono.workflow.plugin.services.ObjectModel;
import com.valvono.workflow.plugin.services.Tasks;
import com.valvono.workflow.plugin.services.Variables;
import com.valvono.workflow.plugin.services.Workflows;

/**
 * Stand-in for the host's base of a workflow step. The host sets the services before it runs the
 * step.
 */
public abstract class StepPluginExecutor {

    protected ObjectModel objectModel;
    protected Credentials credentials;
    protected Tasks tasks;
    protected Variables variables;
    protected Workflows workflows;
    protected Labels labels;

    public abstract void executeStep(long instanceId, WorkflowStepConfig data,
                                     ManagedObjectReferenceWithProperties executingReference,
                                     ManagedObjectReferenceWithProperties source,
                                     ManagedObjectReferenceWithProperties request) throws ValvonoException;

    public boolean isValidTarget(ManagedObjectReference target, WorkflowStepConfig step) {
        return true;
    }
}

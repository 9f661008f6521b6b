/*
 * Runs a create-snapshot workflow step. It reads the snapshot name, description and memory and
 * quiesce flags from the step config, substituting workflow variables into the texts. It then
 * branches on the target's management server type. AWS and Azure targets get a task built with
 * server credentials and submitted to the task service. VMware targets are handed straight to the
 * platform's createSnapshot call. Any other type is only logged, and nothing is submitted.
 */
package com.valvono.workflow.plugin.snapshot;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

import java.util.Map;

/**
 * Workflow: Create Snapshot
 * Plugin to create snapshots of the target on AWS, Azure and VMware.
 *
 */
public class CreateExecutor extends AbstractExecutor {

    /**
     * A label key, not a name. The label text it resolves to becomes the snapshot name when the
     * step sets none.
     */
    private static final String DEFAULT_SNAPSHOT_NAME = "DEFAULT_SNAPSHOT_NAME";

    /**
     * Runs the create snapshot plugin to create snapshots on the workflow targets.
     *
     * @param stepId              the ID of the step being executed
     * @param stepConfig          the configuration for the step
     * @param workflowReference   the details of the workflow being executed
     * @param destinationVMReference the target of the step
     * @param requestReference    the request for this workflow
     * @throws ValvonoException if the snapshot task cannot be started
     */
    public void executeStep(long stepId, WorkflowStepConfig stepConfig, ManagedObjectReferenceWithProperties workflowReference, ManagedObjectReferenceWithProperties destinationVMReference, ManagedObjectReferenceWithProperties requestReference) throws ValvonoException {

        Constants.log.info("{} - Executing Create Snapshot Step on {}", workflowReference, destinationVMReference);
        // The default label text also passes through substitution, so it may contain variables
        // too.
        String name = variables.substitute(stepConfig.getDataAsString(SNAPSHOT_NAME, labels.getLabel(DEFAULT_SNAPSHOT_NAME)));
        String description = variables.substitute(stepConfig.getDataAsString(SNAPSHOT_DESCRIPTION, ""));
        // captureMemory and quiesce are used only in the VMWARE_VC branch. AWS and Azure ignore
        // them.
        boolean captureMemory = stepConfig.getDataAsBoolean(WITH_MEMORY, false);
        boolean quiesce = stepConfig.getDataAsBoolean(QUIESCE, false);
        // Switching on a String throws NullPointerException when the property is missing, before
        // any branch runs.
        String managementServerType = (String) destinationVMReference.getProperty(Constants.PROPERTY_MANAGEMENT_SERVER_TYPE);
        switch (managementServerType) {
            case "AMAZON_AWS": {
                // This lookup is used here only to reach the management server reference for
                // credentials. The AWS task itself receives destinationVMReference.
                ManagedObjectReferenceWithProperties targetWithMsRef = objectModel.getObject(destinationVMReference,
                        Constants.PROPERTY_MANAGEMENT_SERVER, Constants.PROPERTY_REMOTE_ID, Constants.PROPERTY_REGION);
                Map<String, Object> creds = credentials.getServerCredentials(
                        (ManagedObjectReference) targetWithMsRef.getProperty(Constants.PROPERTY_MANAGEMENT_SERVER),
                        "authInfo.username", "authInfo.password");
                StepPluginTask task = new AwsCreateTask(destinationVMReference, name, description, creds, labels);
                tasks.submitTask(task);
                break;
            }
            case "MS_ARM": {
                ManagedObjectReferenceWithProperties targetWithMsRef = objectModel.getObject(destinationVMReference,
                        Constants.PROPERTY_MANAGEMENT_SERVER, Constants.PROPERTY_REMOTE_ID, Constants.PROPERTY_REGION, Constants.PROPERTY_PARENT);
                Map<String, Object> creds = credentials.getServerCredentials(
                        (ManagedObjectReference) targetWithMsRef.getProperty(Constants.PROPERTY_MANAGEMENT_SERVER),
                        "authInfo.password", "authInfo.app_id", "authInfo.username", "authInfo.tenant_id");
                StepPluginTask task = new AzureCreateTask(labels, targetWithMsRef, name,
                        creds);
                tasks.submitTask(task);
                break;
            }
            case "VMWARE_VC": {
                Constants.log.debug("Starting Create Snapshot Task with the following params: name[{}], description[{}], captureMemory[{}], quiesce[{}]",
                        name, description, captureMemory, quiesce);
                // No StepPluginTask is built for VMware. The platform task service performs the
                // snapshot with both flags.
                tasks.createSnapshot(destinationVMReference, name, description, captureMemory, quiesce);
                break;
            }
            default:
                // An unsupported type only logs a warning. The step returns normally without
                // submitting work or throwing.
                Constants.log.warn("No Create Snapshot Support for {}",
                        destinationVMReference.getProperty(Constants.PROPERTY_MANAGEMENT_SERVER_TYPE));
        }
    }
}

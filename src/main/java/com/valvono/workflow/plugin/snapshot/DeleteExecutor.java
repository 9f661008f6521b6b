/*
 * Deletes a named snapshot of the source object as a workflow step, with the path chosen by the
 * source's managementServerType. The AWS and Azure types load the managing server and its
 * credentials, then submit a delete task built from them to the task service. The vCenter type
 * finds the snapshot by name and deletes it directly. Other types only log a warning.
 */
package com.valvono.workflow.plugin.snapshot;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

import java.util.List;
import java.util.Map;

public class DeleteExecutor extends AbstractExecutor {


    @Override
    public void executeStep(long instanceId, WorkflowStepConfig data,
                            ManagedObjectReferenceWithProperties executingReference,
                            ManagedObjectReferenceWithProperties source,
                            ManagedObjectReferenceWithProperties request) throws ValvonoException {

        Constants.log.info("{} - Executing Delete Snapshot Step on {}", executingReference, source);

        // The name defaults to an empty string when the step has no snapshot_name, and variable
        // placeholders are resolved before any lookup uses it.
        String name = variables.substitute(data.getDataAsString("snapshot_name", ""));

        String managementServerType = (String) source.getProperty("managementServerType");

        // A null type makes this String switch throw NullPointerException before any case runs.
        switch (managementServerType) {
            case "AMAZON_AWS":
                // Only the listed fields are loaded. The AWS task is built from the original
                // source, and the fetched reference is used only to reach the management server.
                ManagedObjectReferenceWithProperties sourceWithMsRef = objectModel.getObject(source,
                        new String[] { "managementServer", "remoteId", "region" });
                Map<String, Object> creds = credentials.getServerCredentials(
                        (ManagedObjectReference) sourceWithMsRef.getProperty("managementServer"),
                        new String[] { "authInfo.username", "authInfo.password" });
                StepPluginTask task = new AwsDeleteTask(source, name, creds, labels);
                tasks.submitTask(task);
                break;
            case "MS_ARM":
                // Azure also loads the parent. Unlike the AWS case, the task receives the fetched
                // reference, together with four credential fields.
                sourceWithMsRef = objectModel.getObject(source,
                        new String[] { "managementServer", "remoteId", "region", "parent" });
                creds = credentials.getServerCredentials(
                        (ManagedObjectReference) sourceWithMsRef.getProperty("managementServer"),
                        new String[] { "authInfo.password", "authInfo.app_id", "authInfo.username",
                                "authInfo.tenant_id" });

                task = new AzureDeleteTask(labels, sourceWithMsRef, name, creds);
                tasks.submitTask(task);

                break;
            case "VMWARE_VC":
                List<ManagedObjectReference> snapshots = getSnapshots(source.getId(), name);

                if (!snapshots.isEmpty()) {
                    Constants.log.debug("Starting Delete Snapshot Task with the following params: name[{}]", name);
                    // Several snapshots can share a name, and only the first one returned is
                    // deleted. A name matching three snapshots therefore removes one per run.
                    tasks.deleteSnapshot(snapshots.get(0));
                } else {
                    Constants.log.debug("No snapshot found for provided name \"{}\"", name);
                    // A missing snapshot is recorded as a workflow error rather than thrown, so
                    // the step still returns normally.
                    workflows.recordError(labels.getLabel("ERROR_NO_SNAPSHOT_WITH_NAME", name));
                }
                break;
            default:
                // Unsupported types record no workflow error, only this warning.
                Constants.log.warn("No Delete Snapshot Support for {}", source.getProperty("managementServerType"));
                break;
        }
    }
}
